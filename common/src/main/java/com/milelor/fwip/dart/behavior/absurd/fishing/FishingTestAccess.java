/*
 * Static pass-throughs that let tests outside this package drive the fishing domain's
 * package-private code. The covered areas are casting darts, inspecting and acting on a player's
 * active fishing line, ripping terrain into pieces, inspecting reality chunks, spawning and
 * stinging lunar oddities, and placing cloud chunks. The class holds no state of its own: each
 * call forwards to the matching domain member, so any call order those members require also holds
 * here.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.entity.DartEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Test seam: exposes the fishing domain's package-private pieces. */
public final class FishingTestAccess {
    /**
     * Private constructor, so the class is only a holder for static helpers.
     */
    private FishingTestAccess() {}

    public static @Nullable DartEntity cast(ServerLevel level, Player p, Vec3 target, boolean instant) {
        return FishingCommands.cast(level, p, target, instant);
    }

    public static @Nullable DartEntity castBarbed(ServerLevel level, Player p, Vec3 target) {
        // Uses the five-argument overload with both trailing flags set to true, whereas cast
        // passes its own instant flag to the four-argument overload.
        return FishingCommands.cast(level, p, target, true, true);
    }

    public static boolean isHooked(LivingEntity e) {
        return FishingLine.isHooked(e);
    }

    public static @Nullable FishingLine line(Player p) {
        // Active lines are looked up by the player's UUID, not the player object.
        FishingLine l = FishingLine.SERVER_LINES.get(p.getUUID());
        // An ended line is reported as null, exactly like a missing one, so tests only ever get a
        // line that is still running.
        return l == null || l.isEnded() ? null : l;
    }

    public static void reel(FishingLine l, int ticks) {
        l.reelFor(ticks);
    }

    public static void cut(ServerLevel level, FishingLine l) {
        l.cut(level);
    }

    public static boolean blocksBlowgun(Player p) {
        return FishingLine.blocksBlowgun(p);
    }

    public static @Nullable BlockPos hookPos(FishingLine l) {
        return l.hookPos();
    }

    public static List<TerrainRip.Piece> fill(
            ServerLevel level, BlockPos hooked, Direction face, @Nullable Entity shooter, int width, int depth) {
        return TerrainRip.fill(level, hooked, face, shooter, width, depth);
    }

    public static boolean carriesDart(RealityChunk c) {
        return c.carriesDart();
    }

    public static int pieces(RealityChunk c) {
        return c.pieceCount();
    }

    public static @Nullable LunarOddity spawnOddity(ServerLevel level, Vec3 at) {
        return FishingCommands.spawnOddity(level, at);
    }

    public static void sting(ServerLevel level, LunarOddity o, LivingEntity attacker) {
        o.sting(level, attacker);
    }

    /** Sets a chunk's held time to the current game time. */
    public static void heldNow(RealityChunk c, ServerLevel level) {
        // Writes the package-private heldAt field directly with the level's current game time,
        // without going through any chunk method.
        c.heldAt = level.getGameTime();
    }

    /** Where the cloud would be placed around {@code p}, without placing anything. */
    public static BlockPos cloudCentre(ServerLevel level, Player p) {
        FishingRealityDart d = FishingRealityDart.get();
        // Without a loaded config the reach falls back to 6.0, so the centre can still be
        // computed.
        return CloudChunks.centre(level, p, d == null ? 6.0 : d.cloudPlaceReach.d());
    }

    public static List<BlockPos> placeCloud(ServerLevel level, Player p, BlockPos centre, int size, int life) {
        return CloudChunks.place(level, p, centre, size, life);
    }
}
