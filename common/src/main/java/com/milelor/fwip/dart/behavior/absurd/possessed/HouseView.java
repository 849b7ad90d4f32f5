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
 * A read-only view of a level in which some positions are hidden: a hidden position reads as air
 * with no block entity, everything else reads through to the level. Survival checks run against it
 * to ask "would this block still stand without those?".
 */
final class HouseView implements LevelReader {
    private final LevelReader level;
    /** Tested with {@link BlockPos#asLong()}; true hides the position. */
    private final LongPredicate hidden;

    HouseView(LevelReader level, LongPredicate hidden) {
        this.level = level;
        this.hidden = hidden;
    }

    /** Only the positions in {@code in}, plus those {@code keep} accepts, are visible. */
    static HouseView only(LevelReader level, LongSet in, LongPredicate keep) {
        return new HouseView(level, k -> !in.contains(k) && !keep.test(k));
    }

    /** The level with every position in {@code in} taken away. */
    static HouseView without(LevelReader level, LongSet in) {
        return new HouseView(level, in::contains);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return hidden.test(pos.asLong()) ? Blocks.AIR.defaultBlockState() : level.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return hidden.test(pos.asLong()) ? null : level.getBlockEntity(pos);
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
