// Stand-in for Minecraft's LevelStem: only what this mod calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as data defines it: its type (by id) and its generator. */
public record LevelStem(DimensionType type, ChunkGenerator generator) {
    /**
     * Only the three built-in ids decode, unlike Minecraft, which also takes data-defined types,
     * and an unlisted type encodes as overworld.
     */
    private static final Codec<DimensionType> TYPE_CODEC = Identifier.CODEC.comapFlatMap(
            id -> BuiltinDimensionTypes.BY_ID.containsKey(id) ? DataResult.success(BuiltinDimensionTypes.BY_ID.get(id))
                    : DataResult.error(() -> "Unknown dimension type " + id),
            type -> BuiltinDimensionTypes.BY_ID.entrySet().stream().filter(e -> e.getValue() == type)
                    .map(Map.Entry::getKey).findFirst().orElse(Identifier.withDefaultNamespace("overworld")));

    public static final Codec<LevelStem> CODEC = RecordCodecBuilder.create(i -> i.group(
            TYPE_CODEC.fieldOf("type").forGetter(LevelStem::type),
            ChunkGenerator.CODEC.fieldOf("generator").forGetter(LevelStem::generator)
    ).apply(i, LevelStem::new));
}
