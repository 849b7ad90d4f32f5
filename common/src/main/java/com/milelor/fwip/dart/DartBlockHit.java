package com.milelor.fwip.dart;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A dart striking a block. {@code face} tells floors from walls.
 *
 * @param dart    the projectile, may be null
 * @param pos     the block that was struck
 */
public record DartBlockHit(ServerLevel level, @Nullable DartEntity dart, BlockPos pos,
        Direction face, BlockState state, Vec3 location, Vec3 dir,
        @Nullable Entity shooter, DartType type, boolean barbed) {
    /**
     * Any of the four horizontal faces counts as a wall. UP and DOWN never do.
     */
    public boolean isWall() { return face.getAxis().isHorizontal(); }

    /** Struck on the top face. */
    public boolean isFloor() { return face == Direction.UP; }

    /** Struck on the bottom face. */
    public boolean isCeiling() { return face == Direction.DOWN; }

    /**
     * The block on the struck side. A hit on the UP face of (0, 64, 0) gives (0, 65, 0).
     */
    public BlockPos adjacent() { return pos.relative(face); }

    public ServerPlayer actor() { return Protection.actor(level, shooter); }

    public RandomSource random() { return FwipRandom.get(level); }
}
