// Stand-in for Minecraft's LevelStem: only what this mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as data defines it: its type and its generator. */
public record LevelStem(DimensionType type, ChunkGenerator generator) {
}
