// Stand-in for Minecraft's ChunkGenerator: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

/** A flat generator: the same layers from the level's bottom up in every column. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final List<BlockState> layers;

    public ChunkGenerator(BiomeSource biomeSource, List<BlockState> layers) {
        this.biomeSource = biomeSource;
        this.layers = List.copyOf(layers);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public NoiseColumn getBaseColumn(int x, int z, Level level, RandomState randomState) {
        return new NoiseColumn(level.getMinY(), layers.toArray(new BlockState[0]));
    }
}
