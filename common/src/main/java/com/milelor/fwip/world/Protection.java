package com.milelor.fwip.world;

import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.platform.FwipEvents;
import com.milelor.fwip.platform.FwipPlatform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The gate world-modifying effects pass through.
 *
 * <p>Two layers, each switched by config: vanilla player rules (spawn protection, adventure mode,
 * game-master blocks) checked against the acting player, and the platform's claim events.</p>
 */
public final class Protection {

    private Protection() {
    }

    /** Who changes a block: the shooter itself when it is a player, a fake player otherwise. */
    public static ServerPlayer actor(ServerLevel level, @Nullable Entity shooter) {
        // A null shooter and a non-player shooter both get the fake player. The vanilla rules then
        // check that fake's permissions and game mode.
        return shooter instanceof ServerPlayer sp ? sp : FwipPlatform.INSTANCE.fakePlayer(level);
    }

    // -- blocks ----------------------------------------------------------------------------------

    /** May this actor (the shooter, or a fake) break the block at {@code pos}? */
    public static boolean canBreak(ServerLevel level, BlockPos pos, @Nullable Entity shooter) {
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (!allowedAtAll(shooter)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        ServerPlayer actor = actor(level, shooter);
        // Player rules always apply, and claim events are asked only when their switch is on.
        // Because of short-circuiting, the claim event never fires once the player rules refuse.
        return vanillaMayBreak(level, pos, state, actor) && (!SystemValues.Protection.CLAIM_EVENTS.on()
                || FwipEvents.INSTANCE.canBreakBlock(level, pos, state, actor));
    }

    /** May this actor (the shooter, or a fake) place {@code newState} at {@code pos}? */
    public static boolean canPlace(ServerLevel level, BlockPos pos, BlockState newState, @Nullable Entity shooter,
                                   @Nullable Direction against) {
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        if (!allowedAtAll(shooter)) {
            return false;
        }
        ServerPlayer actor = actor(level, shooter);
        return vanillaMayPlace(level, pos, actor, against) && (!SystemValues.Protection.CLAIM_EVENTS.on()
                || FwipEvents.INSTANCE.canPlaceBlock(level, pos, newState, actor, against));
    }

    /** Block changes must be on, and shooterless changes need their own switch. */
    private static boolean allowedAtAll(@Nullable Entity shooter) {
        if (!SystemValues.Protection.BLOCK_CHANGES.on()) {
            return false;
        }
        // Non-player entities count as shooterless here, the same as a null shooter.
        return shooter instanceof ServerPlayer || SystemValues.Protection.SHOOTERLESS.on();
    }

    /** May a mob change the world right now? */
    public static boolean mobGriefing(ServerLevel level, @Nullable Entity entity) {
        return switch (SystemValues.Protection.MOB_GRIEFING.get()) {
            case ALWAYS -> true;
            case NEVER -> false;
            // Defers to the platform, which receives the entity even when it is null.
            case FOLLOW_GAMERULE -> FwipEvents.INSTANCE.canMobGrief(level, entity);
        };
    }

    // -- player rules -----------------------------------------------------------------------------

    /** The player-rule verdict for a broken block (spawn, adventure, game-master). */
    public static boolean vanillaMayBreak(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer actor) {
        if (SystemValues.Protection.SPAWN_PROTECTION.on() && !actor.mayInteract(level, pos)) {
            return false;
        }
        if (SystemValues.Protection.ADVENTURE_MODE.on()
                && actor.blockActionRestricted(level, pos, actor.gameMode.getGameModeForPlayer())) {
            return false;
        }
        // Unlike the layers above, this check has no config switch.
        if (state.getBlock() instanceof GameMasterBlock && !actor.canUseGameMasterBlocks()) {
            return false;
        }
        return true;
    }

    /**
     * The player-rule verdict for a block placed against {@code against} (null is treated as
     * {@link Direction#UP} for the adventure-mode item check).
     */
    public static boolean vanillaMayPlace(ServerLevel level, BlockPos pos, ServerPlayer actor, @Nullable Direction against) {
        if (SystemValues.Protection.SPAWN_PROTECTION.on() && !actor.mayInteract(level, pos)) {
            return false;
        }
        // With the adventure switch off, spectators aren't refused either. They are refused only
        // inside this layer.
        if (!SystemValues.Protection.ADVENTURE_MODE.on()) {
            return true;
        }
        if (actor.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            return false;
        }
        // The main-hand item is what the adventure-mode placement check tests. A null face falls
        // back to UP.
        return actor.mayUseItemAt(pos, against != null ? against : Direction.UP, actor.getMainHandItem());
    }
}
