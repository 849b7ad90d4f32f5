/*
 * Keeps a per-player opt-in set for the debug overlay and, on a server-tick interval, sends each
 * opted-in player a snapshot of nearby living entities with their effects and state keys. init
 * hooks the tick and clears the set when the server stops; toggle flips membership and sends one
 * snapshot at once. tick and toggle both go through send, which builds the snapshot with collect.
 */
package com.milelor.fwip.command;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.network.payload.DebugOverlayPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Server side of the debug overlay: keeps per-player opt-in and streams a nearby snapshot to opted-in
 * players on an interval.
 */
public final class DebugOverlaySync {

    private DebugOverlaySync() {}

    private static final ConfigSpec.Builder SERVER = FwipConfig.server("debug", "debug", "");

    public static final ConfigValue.Int SYNC_TICKS = SERVER.integer("overlaySyncTicks", 10, 1, 200, ConfigValue.Unit.TICKS);
    public static final ConfigValue.Dbl RANGE = SERVER.blocks("overlaySyncRange", 32.0);

    private static final Set<UUID> WATCHERS = new HashSet<>();

    public static void init() {
        SYNC_TICKS.get();
        FwipServerHooks.onServerTick(DebugOverlaySync::tick);
        // A player who joins always starts opted out, even if they were watching before they left.
        FwipServerHooks.onPlayerJoin(p -> WATCHERS.remove(p.getUUID()));
        FwipServerHooks.onServerStopped(s -> WATCHERS.clear());
    }

    /** Toggle the player's opt-in; returns the new state. */
    public static boolean toggle(net.minecraft.server.level.ServerPlayer player) {
        // If add succeeds, the player was not watching and on is true; if add fails, remove runs,
        // returns true, and on becomes false.
        boolean on = WATCHERS.add(player.getUUID()) || !WATCHERS.remove(player.getUUID());
        // Tells the client the new state before any snapshot follows, so it can show or hide the
        // overlay.
        com.milelor.fwip.platform.FwipNetwork.INSTANCE.sendToPlayer(player, new com.milelor.fwip.network.payload.DartFxPayload(
                com.milelor.fwip.network.payload.DebugOverlayPayload.TOGGLE_FX, -1, -1, net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3.ZERO, on ? DebugOverlayPayload.STATE_ON : DebugOverlayPayload.STATE_OFF));
        // Sends a snapshot right away rather than waiting up to SYNC_TICKS ticks for the next
        // interval.
        if (on) send(player);
        return on;
    }

    public static boolean watching(net.minecraft.server.level.ServerPlayer player) {
        return WATCHERS.contains(player.getUUID());
    }

    private static void tick(MinecraftServer server) {
        // With SYNC_TICKS at 10, snapshots go out on ticks 0, 10, 20 and so on; Math.max keeps the
        // modulus at least 1.
        if (WATCHERS.isEmpty() || server.getTickCount() % Math.max(1, SYNC_TICKS.i()) != 0) return;
        // Iterates over a copy because players who went offline are removed from WATCHERS inside
        // the loop.
        for (UUID id : List.copyOf(WATCHERS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                WATCHERS.remove(id);
                continue;
            }
            send(p);
        }
    }

    private static void send(ServerPlayer p) {
        FwipNetwork.INSTANCE.sendToPlayer(p, new DebugOverlayPayload(collect(p.level(), p.position(), RANGE.d())));
    }

    /** The nearby snapshot: living entities in range carrying effects or entity states, nearest first. */
    public static List<DebugOverlayPayload.Entry> collect(ServerLevel level, net.minecraft.world.phys.Vec3 center, double range) {
        // The search box is a cube reaching range blocks out on each axis, not a sphere, so an
        // entity near a corner can be up to about 1.73 times range away.
        List<LivingEntity> found = level.getEntitiesOfClass(
                LivingEntity.class, new AABB(center, center).inflate(range),
                e -> !e.getActiveEffects().isEmpty() || hasStates(e));
        // Sorting by squared distance first means the MAX_ENTRIES cap drops the farthest entities.
        found.sort((a, b) -> Double.compare(a.distanceToSqr(center), b.distanceToSqr(center)));

        List<DebugOverlayPayload.Entry> out = new ArrayList<>();
        for (LivingEntity e : found) {
            if (out.size() >= DebugOverlayPayload.MAX_ENTRIES) break;
            List<DebugOverlayPayload.Effect> effects = new ArrayList<>();
            for (MobEffectInstance inst : e.getActiveEffects()) {
                if (effects.size() >= DebugOverlayPayload.MAX_EFFECTS) break;
                effects.add(new DebugOverlayPayload.Effect(inst.getEffect(), inst.getAmplifier(), inst.getDuration()));
            }
            List<String> states = new ArrayList<>();
            var d = FwipPlatform.INSTANCE.getEntityData(e);
            if (d != null) {
                // A TreeSet orders the state keys alphabetically, so the MAX_STATES cap always
                // keeps the same keys.
                for (String s : new java.util.TreeSet<>(d.states().keySet())) {
                    if (states.size() >= DebugOverlayPayload.MAX_STATES) break;
                    states.add(s);
                }
            }
            out.add(new DebugOverlayPayload.Entry(e.getId(), effects, states));
        }
        return out;
    }

    private static boolean hasStates(LivingEntity e) {
        var d = FwipPlatform.INSTANCE.getEntityData(e);
        return d != null && !d.states().isEmpty();
    }
}
