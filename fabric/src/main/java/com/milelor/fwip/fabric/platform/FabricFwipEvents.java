package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.platform.FwipEvents;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Fabric {@link FwipEvents} — break/interact events plus mod conventions; no Fabric chorus event exists. */
public final class FabricFwipEvents implements FwipEvents {
    @Override
    public boolean canBreakBlock(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Listeners receive the block entity, so it is looked up before the event fires. Any
        // listener returning false vetoes the break.
        return PlayerBlockBreakEvents.BEFORE.invoker()
                .beforeBlockBreak(level, player, pos, state, blockEntity);
    }

    @Override
    public boolean canPlaceBlock(ServerLevel level, BlockPos pos, BlockState newState,
                                 ServerPlayer player, @Nullable Direction against) {
        // the use-block callback stands in for a place check: only a PASS from every
        // listener allows the placement
        Direction face = against != null ? against : Direction.UP;
        // A synthetic click at the centre of the target block itself, not at the neighbour it is
        // placed against. A null face defaults to UP.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        // Fwip's own use-block listener stays out of the check: it vetoes a player's clicks (a
        // reeling blowgun), not Fwip's own placements.
        probing = true;
        try {
            return UseBlockCallback.EVENT.invoker()
                    .interact(player, level, InteractionHand.MAIN_HAND, hit) == InteractionResult.PASS;
        } finally {
            probing = false;
        }
    }

    /** True while {@link #canPlaceBlock} asks the use-block listeners. */
    public static boolean probing;

    @Override
    public @Nullable Vec3 fireChorusTeleport(LivingEntity entity, Vec3 target) {
        // no Fabric chorus-fruit event exists: the target passes through unmodified
        return target;
    }

    @Override
    public boolean canMobGrief(ServerLevel level, @Nullable Entity entity) {
        // the mobGriefing game rule of the level
        return level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
