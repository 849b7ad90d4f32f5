// Stand-in for Minecraft's ChunkGenerator: only what this mod calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

/** A flat generator: the same layers from the level's bottom up in every column. */
public class ChunkGenerator {
    /** A flat layer: a block, this many high. */
    private record Layer(BlockState block, int height) {
        static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.BLOCK.byNameCodec().xmap(Block::defaultBlockState, BlockState::getBlock)
                        .fieldOf("block").forGetter(Layer::block),
                Codec.INT.fieldOf("height").forGetter(Layer::height)
        ).apply(i, Layer::new));
    }

    /** As data: {"type": "minecraft:flat", "settings": {"layers": [{"block", "height"}], ...}}; other keys are kept out. */
    private static final MapCodec<List<BlockState>> FLAT_SETTINGS = Layer.CODEC.listOf()
            .optionalFieldOf("layers", List.of()).xmap(layers -> {
                List<BlockState> out = new ArrayList<>();
                layers.forEach(l -> out.addAll(Collections.nCopies(l.height(), l.block())));
                return out;
            }, states -> states.stream().map(s -> new Layer(s, 1)).toList());

    public static final Codec<ChunkGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(g -> "minecraft:flat"),
            FLAT_SETTINGS.codec().optionalFieldOf("settings", List.of()).forGetter(g -> g.layers)
    ).apply(i, (type, layers) -> new ChunkGenerator(new BiomeSource(Set.of()), layers)));

    private final BiomeSource biomeSource;
    private final List<BlockState> layers;

    public ChunkGenerator(BiomeSource biomeSource, List<BlockState> layers) {
        this.biomeSource = biomeSource;
        this.layers = List.copyOf(layers);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The layer a generated chunk has at {@code pos}, every column alike; air above the layers. */
    public BlockState layerAt(Level level, BlockPos pos) {
        int i = pos.getY() - level.getMinY();
        return i >= 0 && i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
    }

    public NoiseColumn getBaseColumn(int x, int z, Level level, RandomState randomState) {
        return new NoiseColumn(level.getMinY(), layers.toArray(new BlockState[0]));
    }
}
