// Stand-in for Minecraft's ThrownEnderpearl: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrownEnderpearl {
}
