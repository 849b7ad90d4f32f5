/*
 * Keeps a static list of in-progress building fills, each with an optional owner UUID, the hit
 * position and its start game time. init hooks tick into level ticks and clears the list when the
 * server stops, so queued fills only advance after init has run. Each tick steps the fills of that
 * level, shows sparks, and on completion removes the entry and passes it to wakeFilled.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Queue of building fills that are advanced every level tick by
 * {@link PossessedBuildingDart#scanPerTick()} steps; once a fill completes, the building is woken.
 */
final class PendingWakes {
    private PendingWakes() {}

    /**
     * started is the game time at queueing, used to phase the periodic creak.
     */
    private record Pending(BuildingScan.Fill fill, @Nullable UUID owner, BlockPos hit, long started) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    static void init() {
        FwipServerHooks.onLevelTick(PendingWakes::tick);
        FwipServerHooks.onServerStopped(s -> PENDING.clear());
    }

    static void add(BuildingScan.Fill fill, @Nullable Player owner, BlockPos hit) {
        // A null owner is kept as a null UUID; such fills still wake. The hit is made immutable so
        // later changes to a mutable position cannot move the entry.
        PENDING.add(new Pending(fill, owner == null ? null : owner.getUUID(),
                hit.immutable(), fill.level.getGameTime()));
        fill.level.playSound(null, hit, PossessedSounds.CREAK.get(), SoundSource.NEUTRAL, 1.0f, 0.6f);
    }

    static boolean has(UUID owner) {
        for (Pending p : PENDING) {
            // Ownerless entries hold null, and equals(null) is false, so they never match.
            if (owner.equals(p.owner())) return true;
        }
        return false;
    }

    /** Cancels the owner's pending wake, returning whether one existed. */
    static boolean cancel(UUID owner) {
        // Removes every entry for this owner, returning true if at least one existed.
        return PENDING.removeIf(p -> owner.equals(p.owner()));
    }

    static int count() {
        return PENDING.size();
    }

    private static void tick(ServerLevel level) {
        if (PENDING.isEmpty()) return;
        PossessedBuildingDart dart = PossessedBuildingDart.get();
        // Without a dart the fills stay queued but do not advance.
        if (dart == null) return;

        // Iterates a copy because entries are removed from PENDING inside the loop.
        for (Pending p : new ArrayList<>(PENDING)) {
            // A fill from another level waits for its own level's tick.
            if (p.fill().level != level) continue;
            boolean done = p.fill().step(dart.scanPerTick());
            sparks(level, p);
            if (!done) continue;
            PENDING.remove(p);
            Player owner = p.owner() == null ? null
                    : level.getServer().getPlayerList().getPlayer(p.owner());
            // The owner went offline before the fill finished; the wake is dropped.
            if (p.owner() != null && owner == null) continue;
            dart.wakeFilled(level, p.fill(), owner, p.hit(), Vec3.atCenterOf(p.hit()));
        }
    }

    /** Sparks at the most recently filled blocks, plus a creak once a second. */
    private static void sparks(ServerLevel level, Pending p) {
        RandomSource r = FwipRandom.get(level);
        // Each of up to six recent blocks gets one particle at a random point inside it.
        for (BlockPos b : p.fill().recent(6)) {
            level.sendParticles(PossessedParticles.SPARK.get(),
                    b.getX() + r.nextDouble(), b.getY() + r.nextDouble(), b.getZ() + r.nextDouble(),
                    1, 0.1, 0.1, 0.1, 0.01);
        }
        // A fill started at tick 1000 creaks at 1010, 1030, 1050 and so on.
        if ((level.getGameTime() - p.started()) % 20L == 10L) {
            level.playSound(null, p.hit(), PossessedSounds.CREAK.get(),
                    SoundSource.NEUTRAL, 0.8f, 0.7f + r.nextFloat() * 0.2f);
        }
    }
}
