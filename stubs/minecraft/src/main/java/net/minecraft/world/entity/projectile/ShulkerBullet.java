// Stand-in for Minecraft's ShulkerBullet: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class ShulkerBullet {
}
