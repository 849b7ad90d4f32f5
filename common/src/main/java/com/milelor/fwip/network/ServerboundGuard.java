package com.milelor.fwip.network;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Inbound-traffic guard for the serverbound channels.
 *
 * <p>Gameplay payloads from a spectating or dead player are dropped before the handler runs.
 * Every admitted payload then spends from a per-player, per-channel token bucket; a packet over
 * budget is dropped and logged rather than thrown, so the client stays connected. Checked after the
 * game-mode gate, so dropped gameplay packets never spend a player's budget.
 */
public final class ServerboundGuard {

    /**
     * A channel's budget: at most {@code burst} packets at once, refilled at {@code perSecond};
     * {@code gameplay} channels also need a sender that acts in the world.
     */
    public record Rules(int burst, double perSecond, boolean gameplay) {
        public Rules {
            // burst of at least 1 means a fresh bucket can admit one packet. A positive perSecond
            // means an empty bucket always refills.
            if (burst < 1 || perSecond <= 0) {
                throw new IllegalArgumentException("burst >= 1 and perSecond > 0");
            }
        }
    }

    private ServerboundGuard() {}

    /** A player's tokens for one channel; one is spent per accepted packet. */
    private static final class Bucket {
        /**
         * Tokens are fractional, so refill rates below one packet per tick still add up.
         */
        double tokens;
        long lastTick;
        boolean warned;

        Bucket(int burst, long now) {
            this.tokens = burst;
            this.lastTick = now;
        }
    }

    /**
     * The outer map holds players weakly; each inner map holds one bucket per channel id.
     */
    private static final Map<ServerPlayer, Map<Identifier, Bucket>> BUCKETS = new WeakHashMap<>();
    private static boolean hooked;

    /** Wipe a player's budgets when they leave; the weak keys free any they miss. */
    static synchronized void init() {
        // The guard keeps repeated init calls from registering the leave hook twice.
        if (hooked) {
            return;
        }
        hooked = true;
        FwipServerHooks.onPlayerLeave(BUCKETS::remove);
    }

    /**
     * Whether this packet may run a handler; {@code false} drops it. Charges the channel's budget,
     * and logs once per overtime run (warned again only once the bucket has refilled, so a standing
     * spammer yields one line per burst, not one per packet).
     */
    public static boolean admit(ServerPlayer player, Identifier payload, Rules rules) {
        if (rules.gameplay() && !actsInWorld(player)) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        // Without a server the tick reads as 0, so no refill happens while that lasts.
        long now = server != null ? server.getTickCount() : 0;
        // A bucket is created full, with its burst of tokens, the first time a player uses a
        // channel.
        Bucket b = BUCKETS.computeIfAbsent(player, p -> new HashMap<>())
                .computeIfAbsent(payload, id -> new Bucket(rules.burst(), now));
        // Refill comes from elapsed ticks at 20 ticks a second. For example, perSecond 4 over 10
        // ticks adds 2 tokens, capped at burst. Packets in the same tick get no refill.
        if (now > b.lastTick) {
            b.tokens = Math.min(rules.burst(),
                    b.tokens + (now - b.lastTick) * rules.perSecond() / 20.0);
            b.lastTick = now;
            // The warning is re-armed only once the bucket is full again, not after a partial
            // refill.
            if (b.tokens >= rules.burst()) {
                b.warned = false;
            }
        }
        // A whole token is needed, so 0.9 tokens still drops the packet.
        if (b.tokens >= 1.0) {
            b.tokens -= 1.0;
            return true;
        }
        if (!b.warned) {
            b.warned = true;
            Fwip.LOGGER.warn("Fwip: {} sends {} faster than {} at once / {} per second; dropping the extra ones",
                    player.getPlainTextName(), payload, rules.burst(), rules.perSecond());
        }
        return false;
    }

    /** Whether the sender can act on the world at all: alive and not spectating. */
    public static boolean actsInWorld(ServerPlayer player) {
        // This is also checked on its own by handlers that gate only some actions.
        return player.isAlive() && player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR;
    }

    /** Forget a player's budgets. */
    public static void reset(ServerPlayer player) {
        BUCKETS.remove(player);
    }
}
