package com.milelor.fwip.entity;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Visits the non-air blocks of a world box chunk by chunk, skipping unloaded chunks and sections
 * that hold only air. Large footprints only walk loaded chunks near the anchor entity or a player,
 * and the walk's strides widen so the number of visited cells stays within a budget.
 */
public final class BlockScan {
    /** Chunk-column count up to which every touched chunk is walked directly. */
    static final int DIRECT_COLUMNS = 64 * 64;

    /** Chebyshev radius, in chunks, around the anchor's own chunk that counts as live. */
    static final double WORLD_LIMIT_UNUSED_GUARD = 0; // placeholder removed below
}
