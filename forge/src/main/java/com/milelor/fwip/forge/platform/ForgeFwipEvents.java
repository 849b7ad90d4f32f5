/*
 * Each hook builds the matching Forge event, posts it on that event's bus, and turns cancellation
 * or the result into the boolean or nullable value Fwip callers expect. No state is kept between
 * calls, and each result depends only on that one post.
 */
package com.milelor.fwip.forge.platform;

import com.milelor.fwip.platform.FwipEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

/** Forge implementation of {@link FwipEvents}, posting the matching Forge events. */
public final class ForgeFwipEvents implements FwipEvents {
    // The break is refused if the post is cancelled or the event's result is denied.
    @Override
    public boolean canBreakBlock(final ServerLevel level, final BlockPos pos, final BlockState state, final ServerPlayer player) {
        // The event starts with the DEFAULT result, so only a listener that explicitly sets it to
        // denied refuses the break.
        final BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player, Result.DEFAULT);
        final boolean cancelled = BlockEvent.BreakEvent.BUS.post(event);
        return !cancelled && !event.getResult().isDenied();
    }

    @Override
    public boolean canPlaceBlock(final ServerLevel level,
                                 final BlockPos pos,
                                 final BlockState newState,
                                 final ServerPlayer player,
                                 final @Nullable Direction against) {
        // A null face falls back to UP, so its opposite is DOWN and the block directly below pos
        // is reported as the one placed against.
        final Direction face = against == null ? Direction.UP : against;
        // The snapshot captures the block currently at pos in this level's dimension.
        final net.minecraftforge.common.util.BlockSnapshot snapshot =
                net.minecraftforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        final BlockState placedAgainst = level.getBlockState(pos.relative(face.getOpposite()));
        // True means no listener cancelled the placement.
        return !BlockEvent.EntityPlaceEvent.BUS.post(
                new BlockEvent.EntityPlaceEvent(snapshot, placedAgainst, player));
    }

    @Override
    public @Nullable Vec3 fireChorusTeleport(final LivingEntity entity, final Vec3 target) {
        final EntityTeleportEvent.ChorusFruit event =
                new EntityTeleportEvent.ChorusFruit(entity, target.x, target.y, target.z);
        // A cancelled post returns null, meaning no teleport.
        if (EntityTeleportEvent.ChorusFruit.BUS.post(event)) {
            return null;
        }
        // The target is read back from the event, so a listener that changed it moves the entity
        // to the new position.
        return event.getTarget();
    }

    @Override
    public boolean canMobGrief(final ServerLevel level, final @Nullable Entity entity) {
        // Forge's mob-griefing check (the gamerule, overridable by its mob-griefing event).
        return ForgeEventFactory.getMobGriefingEvent(level, entity);
    }
}
