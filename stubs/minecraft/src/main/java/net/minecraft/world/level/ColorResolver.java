// Stand-in for Minecraft's ColorResolver: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

/** A tint (grass, foliage, water) read off the biome at a place. */
@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
