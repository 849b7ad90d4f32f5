// Stand-in for Minecraft's EvokerFangs: only what this mod calls.
package net.minecraft.world.entity.projectile;

public class EvokerFangs {
}
