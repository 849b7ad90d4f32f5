package com.milelor.fwip.neoforge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.neoforge.client.NeoForgeClientNetwork;
import com.milelor.fwip.platform.FwipNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge {@link FwipNetwork}: payloads ride vanilla custom-payload packets.
 *
 * <h3>Caller contract</h3>
 * <ol>
 *   <li><b>{@code sendToServer} from a dedicated server is dropped</b> with an error
 *       log ({@link #sendToServer} guards it).
 *   <li>{@code sendToPlayer}/{@code sendToTracking}/{@code sendToAll} skip
 *       recipients that do not have the payload's channel.
 *   <li>Over-cap payloads are dropped with an error log (see below).
 * </ol>
 *
 * <h3>Codec caps</h3> Every registration is wrapped with a 1 MiB decode cap
 * ({@link #capped}). Outgoing sends pre-encode the payload with its registered codec
 * and drop it with an {@code ERROR} log when it is over the cap.
 *
 * <h3>Channel gating</h3> {@link #canSend} answers whether the payload can reach the
 * player: not a fake player, a live connection, and the payload's channel registered.
 */
public final class NeoForgeFwipNetwork implements FwipNetwork {
    // Registrations queue here and are committed exactly once, from
    // RegisterPayloadHandlersEvent; registering afterwards is an error.
    private static final List<Consumer<PayloadRegistrar>> PENDING = new ArrayList<>();
    // Type id → registered codec, used to size outgoing payloads. putIfAbsent
    // rejects double registration.
    private static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS =
            new ConcurrentHashMap<>();
    // Set once the registration event has run; guarded by the class lock.
    private static boolean registrationClosed;

    /**
     * Handlers run with the incoming payload only; the NeoForge context is dropped. A null handler
     * fails here, at registration, not on the first packet.
     */
    @Override
    public <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler) {
        Objects.requireNonNull(handler, "handler");
        // The capped codec goes to NeoForge for decoding, while CODECS keeps the unwrapped codec
        // because fits only encodes and the wrapper encodes unchanged.
        StreamCodec<RegistryFriendlyByteBuf, T> capped = capped(type.id(), codec);
        queue(type, codec, r -> r.playToClient(type, capped,
                (payload, ctx) -> handler.accept(payload)));
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {
        Objects.requireNonNull(handler, "handler");
        StreamCodec<RegistryFriendlyByteBuf, T> capped = capped(type.id(), codec);
        // A context whose player is not a ServerPlayer is dropped without calling the handler.
        queue(type, codec, r -> r.playToServer(type, capped, (payload, ctx) -> {
            // Only server players are handed to the handler.
            if (ctx.player() instanceof ServerPlayer sender) {
                handler.accept(payload, sender);
            }
        }));
    }

    /**
     * The closed check runs before putIfAbsent, so a rejected late registration leaves nothing in
     * CODECS. The duplicate check runs before add, so a second registration of the same id queues
     * nothing.
     */
    private static synchronized void queue(
            CustomPacketPayload.Type<?> type,
            StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            Consumer<PayloadRegistrar> registration) {
        if (registrationClosed) {
            throw new IllegalStateException("Fwip payload " + type.id()
                    + " registered after RegisterPayloadHandlersEvent;"
                    + " every payload must be registered during Fwip.init()");
        }
        if (CODECS.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalStateException("Fwip payload " + type.id() + " registered twice");
        }
        PENDING.add(registration);
    }

    /**
     * Commits every queued payload; synchronized together with {@link #queue}.
     */
    public static synchronized void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Protocol version 1. optional(): players without Fwip can still connect.
        PayloadRegistrar registrar = event.registrar(Integer.toString(1)).optional();
        // Registrations run in the order they were queued, all on one optional registrar with
        // protocol version 1.
        for (Consumer<PayloadRegistrar> registration : PENDING) {
            registration.accept(registrar);
        }
        // The count is logged before the clear; after it the list is empty. A second event commits
        // nothing new.
        Fwip.LOGGER.debug("Fwip: registered {} NeoForge payload types (protocol {})",
                PENDING.size(), 1);
        PENDING.clear();
        registrationClosed = true;
    }

    /**
     * Wraps a codec so that decoding rejects a frame over 1 MiB with a
     * {@link DecoderException}; encoding is unchanged.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> capped(
            Identifier id, StreamCodec<? super RegistryFriendlyByteBuf, T> inner) {
        // Only decode is bounded. Outgoing size is enforced separately by fits, before any send.
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                // readableBytes is everything left in this frame. A frame of 1048577 bytes is
                // rejected; one of exactly 1048576 is decoded.
                int size = buf.readableBytes();
                if (size > 1048576) {
                    buf.skipBytes(size); // consume the frame before rejecting it
                    throw new DecoderException("Fwip payload " + id + " is " + size
                            + " bytes, over the 1048576-byte cap");
                }
                return inner.decode(buf);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                inner.encode(buf, value);
            }
        };
    }

    /**
     * The channel check comes before encoding, so players without the channel cost no encode.
     */
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!canSend(player, payload.type())) {
            return;
        }
        // Size against this player's own registry access and connection type.
        if (fits(payload, player.registryAccess(), player.connection.getConnectionType())) {
            player.connection.send(new ClientboundCustomPayloadPacket(payload));
        }
    }

    /**
     * Returns early when nobody tracks the entity, so no encode happens for an empty audience.
     */
    @Override
    public void sendToTracking(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)
                || !level.getChunkSource().chunkMap.isTrackedByAnyPlayer(entity)) {
            return;
        }
        // One shared packet for every tracking player that has the channel.
        if (fits(payload, level.registryAccess(), ConnectionType.NEOFORGE)) {
            CustomPacketPayload.Type<?> type = payload.type();
            level.getChunkSource().sendToTrackingPlayersFiltered(
                    entity, new ClientboundCustomPayloadPacket(payload),
                    player -> canSend(player, type));
        }
    }

    /**
     * The packet is built once and reused for both the trackers and the player itself.
     */
    @Override
    public void sendToTrackingAndSelf(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // A player is still sent to itself even when nobody tracks it.
        if (!(entity instanceof ServerPlayer)
                && !level.getChunkSource().chunkMap.isTrackedByAnyPlayer(entity)) {
            return;
        }
        CustomPacketPayload.Type<?> type = payload.type();
        if (fits(payload, level.registryAccess(), ConnectionType.NEOFORGE)) {
            ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(payload);
            level.getChunkSource().sendToTrackingPlayersFiltered(entity, packet, player -> canSend(player, type));
            if (entity instanceof ServerPlayer self && canSend(self, type)) {
                self.connection.send(packet);
            }
        }
    }

    @Override
    public void sendToAll(MinecraftServer server, CustomPacketPayload payload) {
        // The payload is sized once, before the loop; an over-cap payload reaches nobody. An empty
        // player list still costs one encode.
        if (!fits(payload, server.registryAccess(), ConnectionType.NEOFORGE)) {
            return;
        }
        CustomPacketPayload.Type<?> type = payload.type();
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(payload);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (canSend(player, type)) {
                player.connection.send(packet);
            }
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // True on a physical client, including one hosting an integrated server, so only a
        // dedicated server is refused.
        if (!FMLEnvironment.getDist().isClient()) {
            // A dedicated server has no client connection to send on.
            Fwip.LOGGER.error("Fwip: sendToServer({}) called on a dedicated server; dropped", payload.type().id());
            return;
        }
        NeoForgeClientNetwork.sendToServer(payload);
    }

    // ---------------------------------------------------------------------
    // Channel gating
    // ---------------------------------------------------------------------

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return hasChannel(player, type);
    }

    private static boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fake players never receive payloads; a player without a connection yet
        // cannot receive them either.
        return !(player instanceof FakePlayer) && player.connection != null
                && player.connection.hasChannel(type);
    }

    // ---------------------------------------------------------------------
    // Size-validated payload bytes
    // ---------------------------------------------------------------------

    // One reusable encode buffer per sending thread, reset per payload. Its maximum
    // capacity is one byte over the cap, so an over-cap encode fails while writing.
    private static final ThreadLocal<ByteBuf> SCRATCH = ThreadLocal.withInitial(NeoForgeFwipNetwork::newScratch);

    /**
     * Maximum capacity is the cap plus one. A payload of exactly 1048577 bytes still fits and
     * fails the size check below. A larger one throws IndexOutOfBoundsException during the write.
     */
    private static ByteBuf newScratch() {
        return Unpooled.buffer(256, 1048576 + 1);
    }

    /**
     * Encodes the payload with its registered codec for the given registry access and
     * connection type, and reports whether it fits the 1 MiB cap. Unregistered
     * payloads, over-cap payloads and encode failures are logged and rejected.
     */
    public static boolean fits(CustomPacketPayload payload, RegistryAccess registryAccess,
            ConnectionType connectionType) {
        Identifier id = payload.type().id();
        // CODECS maps each id to the codec registered for that payload type, so the cast matches
        // the payload being sent.
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(id);
        if (codec == null) {
            Fwip.LOGGER.error("Fwip: payload {} was never registered through FwipNetwork; dropped", id);
            return false;
        }
        ByteBuf scratch = SCRATCH.get();
        // Clearing first keeps bytes from an earlier payload on this thread out of the size.
        scratch.clear();
        try {
            codec.encode(new RegistryFriendlyByteBuf(scratch, registryAccess, connectionType), payload);
            int size = scratch.writerIndex();
            if (size <= 1048576) {
                return true;
            }
            Fwip.LOGGER.error("Fwip: payload {} is {} bytes, over the {}-byte cap; dropped",
                    id, size, 1048576);
            return false;
        } catch (IndexOutOfBoundsException tooBig) {
            Fwip.LOGGER.error("Fwip: payload {} is over the {}-byte cap; dropped",
                    id, 1048576);
            return false;
        } catch (RuntimeException encodeFailure) {
            // Any other encode exception drops the payload instead of propagating to the caller.
            Fwip.LOGGER.error("Fwip: payload {} failed to encode; dropped", id, encodeFailure);
            return false;
        } finally {
            // Replace a buffer that grew past 64 KiB instead of keeping it per thread.
            ByteBuf used = SCRATCH.get();
            // Example: after a 200000-byte payload, the grown buffer is swapped for a fresh
            // 256-byte one. One of 65536 bytes or less is kept and cleared.
            if (used.capacity() > 65536) {
                SCRATCH.set(newScratch());
            } else {
                used.clear();
            }
        }
    }
}
