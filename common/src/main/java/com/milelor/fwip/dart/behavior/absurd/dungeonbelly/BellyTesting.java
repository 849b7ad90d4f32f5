/*
 * Forwards game-test calls to the belly runtime: the BellyDungeons event handlers and deferred
 * work, the saved return points and records in BellyData, a dungeon's frames and fields, host
 * lever state and the roller's shape. Each method is a single delegation or field read, and the
 * class keeps no state of its own.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The belly's runtime, behind stable method names for game tests.
 */
public final class BellyTesting {

    private BellyTesting() {}

    /**
     * Reads the block state now at exitLower and hands it to the exit handler with the position
     * and the entity.
     */
    public static void touchExit(ServerLevel belly, BlockPos exitLower, Entity e) {
        BellyDungeons.exitTouched(belly, exitLower, belly.getBlockState(exitLower), e);
    }

    public static void heartHit(ServerLevel belly, BlockPos heart, Player p) {
        BellyDungeons.heartHit(belly, heart, p);
    }

    /**
     * Does nothing when the belly level isn't loaded or the template has no heart. The heart's
     * world position is the dungeon origin plus the template-local heart, e.g. origin (1000, 64,
     * 0) and heart (4, 2, 5) give (1004, 66, 5).
     */
    public static void heartStrike(BellyDungeon d, @Nullable Player p) {
        ServerLevel belly = BellyDimension.level(d.hostLevel.getServer());
        if (belly != null && d.template.heart != null) {
            BellyDungeons.heartStrike(d, belly, d.origin.offset(d.template.heart), p);
        }
    }

    public static void runDeferred() {
        BellyDungeons.runDeferred();
    }

    /** Drops a dungeon from the registry without cleaning up the world. */
    public static void simulateCrash(BellyDungeon d) {
        BellyDungeons.forgetWithoutCleanup(d);
    }

    public static void serverStarted(MinecraftServer server) {
        BellyDungeons.serverStartedForTests(server);
    }

    public static void playerJoined(ServerPlayer p) {
        BellyDungeons.playerJoinedForTests(p);
    }

    /**
     * Null when no return point is stored for that player's UUID.
     */
    public static BellyData.@Nullable ReturnPoint returnPoint(MinecraftServer server, UUID player) {
        return BellyData.get(server).returns().get(player);
    }

    /**
     * Records are keyed by the host's UUID; null when that host has none.
     */
    public static BellyData.@Nullable Record record(MinecraftServer server, UUID host) {
        return BellyData.get(server).records().get(host);
    }

    public static BellyFrame entryFrame(BellyDungeon d) {
        return d.entryFrame();
    }

    public static BellyFrame exitFrame(BellyDungeon d) {
        return d.exitFrame();
    }

    public static BellyFrame feetFrame(BellyDungeon d) {
        return d.feetFrame();
    }

    /**
     * local is relative to the dungeon's origin corner, in the same coordinates as the template's
     * own positions.
     */
    public static BlockState state(ServerLevel belly, BellyDungeon d, BlockPos local) {
        return belly.getBlockState(d.origin.offset(local));
    }

    public static boolean leverActive(BellyDungeon d, BellyLeverBlock.Action a) {
        return BellyHostControl.active(d, a);
    }

    public static String hostHeadProgramId() {
        return "fwip:belly_head";
    }

    public static String freezeHoldId() {
        return "fwip:belly_freeze";
    }

    /**
     * Returns the dungeon's warnStarted field unchanged.
     */
    public static long warnStarted(BellyDungeon d) {
        return d.warnStarted;
    }

    public static VoxelShape rollerShape(Direction.Axis axis, float angle) {
        return BellyRollerBlockEntity.shape(axis, angle);
    }
}
