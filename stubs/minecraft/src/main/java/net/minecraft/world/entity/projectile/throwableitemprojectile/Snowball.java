// Stand-in for Minecraft's Snowball: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class Snowball {
}
