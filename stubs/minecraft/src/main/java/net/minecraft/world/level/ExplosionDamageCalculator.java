// Stand-in for Minecraft's ExplosionDamageCalculator: only what this mod calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
