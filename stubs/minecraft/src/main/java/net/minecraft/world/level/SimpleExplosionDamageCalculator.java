// Stand-in for Minecraft's SimpleExplosionDamageCalculator: only what this mod calls.
package net.minecraft.world.level;

public class SimpleExplosionDamageCalculator {
}
