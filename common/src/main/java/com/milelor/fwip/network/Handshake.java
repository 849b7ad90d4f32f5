package com.milelor.fwip.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.platform.FwipNetwork;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.jspecify.annotations.Nullable;

/**
 * The Fwip version handshake, started when a player joins through {@link FwipServerHooks#onPlayerJoin}.
 */
public final class Handshake {

    /** Refused a client without Fwip, when the client mod is required. */
    public static final String KEY_MISSING = "fwip.handshake.missing";
    /** Refused a client with a different Fwip version or core protocol. */
    public static final String KEY_MISMATCH = "fwip.handshake.mismatch";

    private Handshake() {}

    /** Ticks left for each player's reply, keyed by identity; cleared on reply, leave or expiry. */
    private static final Map<ServerPlayer, Integer> PENDING = new IdentityHashMap<>();

    /** The Fwip version this server runs, for a client to match against. */
    public static String modVersion() {
        return Fwip.VERSION;
    }

    public static void init() {
        FwipServerHooks.onPlayerJoin(Handshake::start);
        // Removing on leave means a player who quits before replying is never counted down or
        // refused later. The map is keyed by identity, so removal needs the same ServerPlayer
        // instance that was put in.
        FwipServerHooks.onPlayerLeave(PENDING::remove);
        FwipServerHooks.onServerTick(Handshake::tick);
    }

    /**
     * Open the exchange by sending this server's version and the synced config. If the client cannot
     * take Fwip at all, refuse it now when {@code require_client_mod} is on, rather than arming a
     * timeout that can only refuse it later: a client cannot reply to a packet it cannot read.
     */
    public static void start(ServerPlayer player) {
        // A client that never registered the handshake channel gets no timeout, so it is never in
        // PENDING and any reply it sends later is ignored by reply().
        if (!FwipNetwork.INSTANCE.canSend(player, HandshakePayload.TYPE)) {
            MinecraftServer server = player.level().getServer();
            // With no server to ask, the client without Fwip is let in.
            if (server != null && refusesClientWithoutFwip(server, player.nameAndId())) {
                player.connection.disconnect(missing());
            }
            // Without the mod required, a client without Fwip is accepted here and gets neither
            // the version nor the config.
            return;
        }
        // The protocol literal 1 must stay equal to the 1 that refusal() checks and reports, or
        // every client is refused.
        FwipNetwork.INSTANCE.sendToPlayer(player, new HandshakePayload(modVersion(), 1));
        FwipNetwork.INSTANCE.sendToPlayer(player, FwipConfig.syncPayload());
        // The countdown starts only after both packets are queued.
        awaitReply(player);
    }

    /** Arm the reply timeout for one player; the reply or leaving cancels it. */
    public static void awaitReply(ServerPlayer player) {
        // Calling this again for a player already waiting restarts the countdown rather than
        // adding a second one.
        PENDING.put(player, timeoutTicks());
    }

    /** How long to wait for a reply, in server ticks, from the config. */
    public static int timeoutTicks() {
        // A value of 0 or less makes the entry expire on the very next tick. At 20 ticks a second,
        // 100 ticks is about 5 seconds.
        return CoreValues.General.HANDSHAKE_TIMEOUT.i();
    }

    /** Whether a player has not yet answered. */
    public static boolean awaitingReply(ServerPlayer player) {
        return PENDING.containsKey(player);
    }

    /** Check the reply, and refuse the player if the version or protocol disagree. */
    static void reply(ServerPlayer player, String version, int protocol) {
        // A reply with no pending entry is dropped: a duplicate, one after expiry, or one never
        // asked for. So a second reply cannot refuse a player already accepted.
        if (PENDING.remove(player) == null) {
            return;
        }
        Component refusal = refusal(version, protocol);
        if (refusal != null) {
            player.connection.disconnect(refusal);
        }
    }

    /**
     * Why a client reply refuses the player, or {@code null} when it is accepted: the version must
     * match exactly and the protocol version be the one this server speaks.
     */
    public static @Nullable Component refusal(String clientVersion, int clientProtocol) {
        // Versions must be equal strings, so "1.2" and "1.2.0" disagree. Both sides' version and
        // protocol go into the message.
        if (clientProtocol != 1 || !clientVersion.equals(modVersion())) {
            return message(KEY_MISMATCH, clientVersion, clientProtocol, modVersion(), 1);
        }
        return null;
    }

    /** The refusal for a client that proved no Fwip, naming the version it should run. */
    public static Component missing() {
        return message(KEY_MISSING, modVersion());
    }

    /**
     * Whether a server refuses a client that proved no Fwip at all: only when the client mod is
     * required, and never for the singleplayer owner.
     */
    public static boolean refusesClientWithoutFwip(MinecraftServer server, NameAndId who) {
        // Both conditions must hold, so the owner of a singleplayer world is let in even with the
        // mod required.
        return CoreValues.General.REQUIRE_CLIENT_MOD.on() && !server.isSingleplayerOwner(who);
    }

    /** Whether a server accepts a client that proved no Fwip. */
    public static boolean acceptsClientWithoutFwip() {
        return !CoreValues.General.REQUIRE_CLIENT_MOD.on();
    }

    /** Count down every pending reply, and refuse players whose reply never arrived if required. */
    public static void tick(MinecraftServer server) {
        // Most ticks nobody is waiting, so no list is allocated.
        if (PENDING.isEmpty()) {
            return;
        }
        // Expired players are collected first and removed afterwards, because removing from
        // PENDING during the entry-set loop would throw ConcurrentModificationException.
        List<ServerPlayer> expired = new ArrayList<>();
        for (Map.Entry<ServerPlayer, Integer> en : PENDING.entrySet()) {
            en.setValue(en.getValue() - 1);
            // A timeout of N ticks expires on the Nth tick after it was armed.
            if (en.getValue() <= 0) {
                expired.add(en.getKey());
            }
        }
        for (ServerPlayer p : expired) {
            PENDING.remove(p);
            // When the client mod is not required, an expired player simply stays connected.
            if (refusesClientWithoutFwip(server, p.nameAndId())) {
                p.connection.disconnect(missing());
            }
        }
    }

    /**
     * A handshake message as a translatable component, falling back to the English text bundled in
     * Fwip's own jar when the client has no translation for the key.
     */
    private static Component message(String key, Object... args) {
        // The fallback is null when the bundled file lacks the key.
        return Component.translatableWithFallback(key, englishText(key), args);
    }

    private static @Nullable JsonObject english;

    /** The bundled English text for a key, or {@code null} when the file lacks it. */
    private static synchronized @Nullable String englishText(String key) {
        // The file is parsed once and cached. A missing or unreadable file caches an empty object,
        // so it is not retried and every key then has no fallback.
        if (english == null) {
            try (InputStream in = Handshake.class.getResourceAsStream("/assets/fwip/lang/en_us.json")) {
                english = in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                Fwip.LOGGER.warn("Fwip: could not read en_us.json for the handshake messages", e);
                english = new JsonObject();
            }
        }
        return english.has(key) ? english.get(key).getAsString() : null;
    }
}
