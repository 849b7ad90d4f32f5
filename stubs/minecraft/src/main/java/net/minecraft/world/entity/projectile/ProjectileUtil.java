// Stand-in for Minecraft's ProjectileUtil: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
