// Stand-in for Minecraft's ProjectileDeflection: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileDeflection {
}
