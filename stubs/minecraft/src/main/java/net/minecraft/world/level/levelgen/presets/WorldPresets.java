// Stand-in for Minecraft's WorldPresets: only what this mod calls.
package net.minecraft.world.level.levelgen.presets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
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
                stem(Level.OVERWORLD), new LevelStem(new DimensionType(false, true, 1.0D, -64, 384, 384,
                        DimensionType.Skybox.OVERWORLD, Optional.empty()), none),
                stem(Level.NETHER), new LevelStem(new DimensionType(true, false, 8.0D, 0, 256, 128,
                        DimensionType.Skybox.NONE, Optional.empty()), none),
                stem(Level.END), new LevelStem(new DimensionType(true, false, 1.0D, 0, 256, 256,
                        DimensionType.Skybox.END, Optional.empty()), none)));
    }

    private static ResourceKey<LevelStem> stem(ResourceKey<Level> level) {
        return ResourceKey.create(Registries.LEVEL_STEM, level.identifier());
    }

    /** The test world: an empty overworld alone (sky light, y -64 to 319). */
    public static WorldDimensions createTestWorldDimensions(RegistryAccess registries) {
        LevelStem overworld = new LevelStem(new DimensionType(false, true, 1.0D, -64, 384, 384,
                DimensionType.Skybox.OVERWORLD, Optional.empty()), new ChunkGenerator(new BiomeSource(Set.of()), List.of()));
        return new WorldDimensions(Map.of(stem(Level.OVERWORLD), overworld));
    }
}
