package com.milelor.fwip.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Loader-neutral queries over the loaders' protection and teleport events, so server code
 * never branches on the loader.
 */
public interface FwipEvents {

    /**
     * Bound once to the loader module's implementation when the interface is initialized.
     */
    FwipEvents INSTANCE = Services.load(FwipEvents.class);

    /**
     * Server-side query; answers for the given player and block state at that position.
     */
    boolean canBreakBlock(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer breaker);

    /**
     * face may be null when there is no clicked face to report.
     */
    boolean canPlaceBlock(ServerLevel level, BlockPos pos, BlockState newState,
                          ServerPlayer placer, @Nullable Direction face);

    /**
     * Fires the loader's chorus-fruit teleport event for {@code target} and returns the
     * resulting destination, or {@code null}.
     */
    @Nullable Vec3 fireChorusTeleport(LivingEntity target, Vec3 destination);

    /** Whether {@code source} may grief the world in {@code level}. */
    boolean canMobGrief(ServerLevel level, @Nullable Entity source);
}
