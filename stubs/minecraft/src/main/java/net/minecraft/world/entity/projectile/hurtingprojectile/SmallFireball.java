// Stand-in for Minecraft's SmallFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

public class SmallFireball {
}
