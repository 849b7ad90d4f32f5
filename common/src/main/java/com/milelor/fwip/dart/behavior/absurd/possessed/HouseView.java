package com.milelor.fwip.dart.behavior.absurd.possessed;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

import org.jspecify.annotations.Nullable;

/**
 * A read-only view of a level in which only some positions are shown: a shown position reads
 * through to the level, every other one reads as air with no block entity. Survival checks run
 * against it to ask "would this block still stand with only these around it?".
 */
final class HouseView implements LevelReader {
    private final LevelReader level;
    /** Tested with {@link BlockPos#asLong()}; true shows the position. */
    private final LongPredicate shown;

    HouseView(LevelReader level, LongPredicate shown) {
        this.level = level;
        this.shown = shown;
    }

    /** Only the positions in {@code in}, plus those {@code also} accepts, are shown. */
    static HouseView only(LevelReader level, LongSet in, LongPredicate also) {
        return new HouseView(level, k -> in.contains(k) || also.test(k));
    }

    /** The level with every position in {@code in} taken away. */
    static HouseView without(LevelReader level, LongSet in) {
        return new HouseView(level, k -> !in.contains(k));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return shown.test(pos.asLong()) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return shown.test(pos.asLong()) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getMaxY() {
        return level.getMaxY();
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public boolean isClientSide() {
        return level.isClientSide();
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return level.hasChunkAt(pos);
    }
}
