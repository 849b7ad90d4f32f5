// Stand-in for Minecraft's WorldPresets: only what this mod calls.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** Ready-made sets of dimensions for new worlds. */
public final class WorldPresets {
    private WorldPresets() {
    }

    /** A normal world: the three dimensions, each empty here (no terrain generation in the stand-in). */
    public static WorldDimensions createNormalWorldDimensions(RegistryAccess registries) {
        ChunkGenerator none = new ChunkGenerator(new BiomeSource(Set.of()), List.of());
        return new WorldDimensions(Map.of(
                stem(Level.OVERWORLD), new LevelStem(BuiltinDimensionTypes.OVERWORLD, none),
                stem(Level.NETHER), new LevelStem(BuiltinDimensionTypes.NETHER, none),
                stem(Level.END), new LevelStem(BuiltinDimensionTypes.END, none)));
    }

    private static ResourceKey<LevelStem> stem(ResourceKey<Level> level) {
        return ResourceKey.create(Registries.LEVEL_STEM, level.identifier());
    }

    /** The test world: an empty overworld alone (sky light, y -64 to 319). */
    public static WorldDimensions createTestWorldDimensions(RegistryAccess registries) {
        LevelStem overworld = new LevelStem(BuiltinDimensionTypes.OVERWORLD,
                new ChunkGenerator(new BiomeSource(Set.of()), List.of()));
        return new WorldDimensions(Map.of(stem(Level.OVERWORLD), overworld));
    }
}
