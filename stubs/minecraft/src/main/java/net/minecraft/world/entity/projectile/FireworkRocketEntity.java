// Stand-in for Minecraft's FireworkRocketEntity: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity {
}
