/*
 * Keeps Fwip's payload registry. register() hands each clientbound type to FwipNetwork with one
 * shared dispatcher, and each serverbound type with its handler wrapped behind a
 * ServerboundGuard.admit check. Clientbound payloads are routed by type through handlers that
 * setClientHandler stores. Serverbound handlers are also kept by id, so that receiveServerbound
 * and serverboundIds can reach them. A serverbound id can be registered only once.
 */
package com.milelor.fwip.network;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingReelPayload;
import com.milelor.fwip.network.payload.ClientCompatPayload;
import com.milelor.fwip.network.payload.ConfigEditPayload;
import com.milelor.fwip.network.payload.ConfigSyncPayload;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.network.payload.DebugOverlayPayload;
import com.milelor.fwip.network.payload.EntityVisualsPayload;
import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;
import com.milelor.fwip.network.payload.OpenConfigScreenPayload;
import com.milelor.fwip.network.payload.PullAnimationPayload;
import com.milelor.fwip.network.payload.SelectDartPayload;
import com.milelor.fwip.network.payload.SelfPullPayload;
import com.milelor.fwip.network.payload.SpeechPayload;
import com.milelor.fwip.network.payload.StuckDartsPayload;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Fwip payload registry. {@link #register()} wires all payloads through
 * {@link FwipNetwork} and installs client-side dispatch. Server-bound payloads are
 * rate-limited via {@link ServerboundGuard} — see {@link #serverbound} and the
 * per-payload {@link #HANDSHAKE} / {@link #CONFIG_EDIT} / etc. rule sets.
 */
public final class FwipPayloads {
    private FwipPayloads() {}

    /**
     * setClientHandler overwrites entries in this map, so the last handler set for a type wins.
     */
    private static final Map<CustomPacketPayload.Type<?>, Consumer<? super CustomPacketPayload>> CLIENT_HANDLERS = new HashMap<>();
    /**
     * Insertion-ordered, so serverboundIds lists ids in registration order; every access takes a
     * lock on this map.
     */
    private static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_HANDLERS = new LinkedHashMap<>();
    /**
     * Makes every call after the first to register() do nothing; without it, a second call would
     * register ids that are already present and throw.
     */
    private static boolean registered;

    // Per-payload rate-limit rules.
    static final ServerboundGuard.Rules HANDSHAKE = new ServerboundGuard.Rules(4, 1.0, false);
    static final ServerboundGuard.Rules CONFIG_EDIT = new ServerboundGuard.Rules(256, 20.0, false);
    /**
     * SELECT_DART is the only rule set in this class whose third argument is true.
     */
    static final ServerboundGuard.Rules SELECT_DART = new ServerboundGuard.Rules(10, 10.0, true);
    static final ServerboundGuard.Rules SELF_PULL = new ServerboundGuard.Rules(20, 20.0, false);
    static final ServerboundGuard.Rules CLIENT_COMPAT = new ServerboundGuard.Rules(8, 1.0, false);
    /** The reel key: sent on each change and twice a second while held; a release is never gameplay-gated. */
    static final ServerboundGuard.Rules FISHING_REEL = new ServerboundGuard.Rules(20, 20.0, false);

    public static void register() {
        if (registered) return;
        registered = true;

        // Only a codec and the shared dispatcher are set up here; what runs when a payload arrives
        // depends on setClientHandler having been called for its type.
        clientbound(HandshakePayload.TYPE, HandshakePayload.CODEC);
        clientbound(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC);
        clientbound(OpenConfigScreenPayload.TYPE, OpenConfigScreenPayload.CODEC);
        clientbound(StuckDartsPayload.TYPE, StuckDartsPayload.CODEC);
        clientbound(EntityVisualsPayload.TYPE, EntityVisualsPayload.CODEC);
        clientbound(PullAnimationPayload.TYPE, PullAnimationPayload.CODEC);
        clientbound(DartFxPayload.TYPE, DartFxPayload.CODEC);
        clientbound(SpeechPayload.TYPE, SpeechPayload.CODEC);
        clientbound(DebugOverlayPayload.TYPE, DebugOverlayPayload.CODEC);

        // Each handler runs only after ServerboundGuard.admit returns true for the sending player,
        // the payload's id and the rule set passed beside it.
        serverbound(HandshakeReplyPayload.TYPE, HandshakeReplyPayload.CODEC, HANDSHAKE, ServerPayloadHandlers::handshakeReply);
        serverbound(ConfigEditPayload.TYPE, ConfigEditPayload.CODEC, CONFIG_EDIT, ServerPayloadHandlers::configEdit);
        serverbound(SelectDartPayload.TYPE, SelectDartPayload.CODEC, SELECT_DART, ServerPayloadHandlers::selectDart);
        serverbound(SelfPullPayload.TYPE, SelfPullPayload.CODEC, SELF_PULL, ServerPayloadHandlers::selfPull);
        serverbound(ClientCompatPayload.TYPE, ClientCompatPayload.CODEC, CLIENT_COMPAT, ServerPayloadHandlers::clientCompat);
        serverbound(FishingReelPayload.TYPE, FishingReelPayload.CODEC, FISHING_REEL, FishingReelPayload::handle);

        Fwip.LOGGER.debug("Registered Fwip payloads (protocol {})", 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void clientbound(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // Every clientbound type shares dispatchClient, so the handler is looked up when each
        // payload arrives, not at registration.
        FwipNetwork.INSTANCE.registerClientbound(
                type,
                codec,
                FwipPayloads::dispatchClient);
    }

    /**
     * Register a serverbound payload whose handler only runs when {@link ServerboundGuard}
     * admits the sending player under the given rules.
     */
    public static <T extends CustomPacketPayload> void serverbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            ServerboundGuard.Rules rules,
            BiConsumer<T, ServerPlayer> handler) {
        ServerboundGuard.init();
        // Wrap the handler with the rate-limit gate before handing it to the abstraction.
        @SuppressWarnings("unchecked")
        BiConsumer<T, ServerPlayer> guarded = (payload, player) -> {
            // A rejected payload is dropped without logging, and the handler never sees it.
            if (!ServerboundGuard.admit(player, type.id(), rules)) return;
            handler.accept(payload, player);
        };
        // Also keep a type-erased copy keyed by id for receiveServerbound.
        synchronized (SERVER_HANDLERS) {
            // putIfAbsent checks and inserts in one step under the lock. The throw happens before
            // registerServerbound, so a duplicate never reaches FwipNetwork. The cast back to T
            // holds because the entry is found only under this type's id.
            if (SERVER_HANDLERS.putIfAbsent(type.id(),
                    (p, player) -> guarded.accept((T) p, player)) != null) {
                throw new IllegalStateException("Fwip serverbound payload " + type.id() + " registered twice");
            }
        }
        // FwipNetwork gets the same guarded lambda that the map wraps, so packets from the network
        // and calls to receiveServerbound both pass the same admit check.
        FwipNetwork.INSTANCE.registerServerbound(type, codec, guarded);
    }

    /** Test/dispatch helper: route a decoded payload to the registered serverbound handler. */
    public static void receiveServerbound(CustomPacketPayload payload, ServerPlayer from) {
        BiConsumer<CustomPacketPayload, ServerPlayer> h;
        synchronized (SERVER_HANDLERS) {
            // Only the lookup holds the lock; the handler runs after the lock is released, so a
            // slow handler blocks neither registration nor other lookups.
            h = SERVER_HANDLERS.get(payload.type().id());
        }
        // Any id without a serverbound registration, including a clientbound-only one, throws here
        // instead of being ignored.
        if (h == null) {
            throw new IllegalArgumentException("Fwip payload " + payload.type().id() + " is not registered serverbound");
        }
        h.accept(payload, from);
    }

    /** The registered serverbound payload ids. */
    public static Set<Identifier> serverboundIds() {
        synchronized (SERVER_HANDLERS) {
            // The copy gives the caller a snapshot in registration order that later registrations
            // do not change.
            return Collections.unmodifiableSet(new LinkedHashSet<>(SERVER_HANDLERS.keySet()));
        }
    }

    /** Sets the handler that receives clientbound payloads of the given type. */
    public static <T extends CustomPacketPayload> void setClientHandler(CustomPacketPayload.Type<T> type, Consumer<T> handler) {
        // The unchecked cast holds because dispatchClient calls this consumer only for payloads
        // whose type() finds this map key.
        @SuppressWarnings("unchecked")
        var erased = (Consumer<CustomPacketPayload>) p -> handler.accept((T) p);
        CLIENT_HANDLERS.put(type, erased);
    }

    @SuppressWarnings("unchecked")
    private static void dispatchClient(CustomPacketPayload payload) {
        // Looks up by the Type object, matching how setClientHandler stored it; a type with no
        // handler set is logged and its payload dropped.
        Consumer<? super CustomPacketPayload> h = CLIENT_HANDLERS.get(payload.type());
        if (h == null) {
            Fwip.LOGGER.warn("No client handler for Fwip payload {}", payload.type().id());
            return;
        }
        h.accept(payload);
    }
}
