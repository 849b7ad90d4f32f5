package com.milelor.fwip.forge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.forge.client.ForgeFwipClientNetwork;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.platform.FwipNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.LogicalSidedProvider;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkContext;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadConnection;
import net.minecraftforge.network.payload.PayloadFlow;
import net.minecraftforge.network.payload.PayloadProtocol;

import org.jspecify.annotations.Nullable;

/**
 * Forge implementation of the Fwip network API.
 *
 * <p>Every Fwip payload travels on one Forge payload channel:
 * <ul>
 *   <li>Each payload type is added to the channel as bidirectional, clientbound or
 *       serverbound, depending on which handlers were registered for it.</li>
 *   <li>Each payload is pre-encoded on the sending side into a small wrapper payload that
 *       carries its bytes and writes them verbatim onto the wire. Payloads that exceed the
 *       size limit of their flow (serverbound is capped at vanilla's custom-payload limit)
 *       or fail to encode are dropped locally with a logged error instead of breaking the
 *       connection.</li>
 *   <li>A received payload without a handler for the receiving side is a no-op.</li>
 *   <li>A client accepts a server that has the channel only at the same protocol version,
 *       and a server without the channel only when {@link Handshake} allows it. Servers
 *       accept every client.</li>
 *   <li>Handlers run on the main thread of their logical side.</li>
 * </ul>
 */
public final class ForgeFwipNetwork implements FwipNetwork {

    /** Vanilla's serverbound custom-payload size cap. */
    private static final int VANILLA_SERVERBOUND_LIMIT = 32767;

    /**
     * Every payload type registered through the Fwip API, in registration order (stable,
     * so the built channel is too).
     */
    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private static volatile @Nullable Channel<CustomPacketPayload> channel;

    // ---- registration ---------------------------------------------------------------

    public static final Identifier CHANNEL_NAME = Fwip.id("main");

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler) {
        registration(type, codec).setClientHandler(handler);
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {
        registration(type, codec).setServerHandler(handler);
    }

    private static <T extends CustomPacketPayload> Registration<T> registration(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        synchronized (REGISTRATIONS) {
            // Once the channel exists its payload set is fixed, so a later type would never reach
            // the wire.
            if (channel != null) {
                throw new IllegalStateException("Fwip payload " + type.id()
                        + " registered after the Forge channel was built; register every payload during Fwip.init()");
            }
            Registration<?> existing = REGISTRATIONS.get(type.id());
            if (existing == null) {
                Registration<T> created = new Registration<>(type, codec);
                REGISTRATIONS.put(type.id(), created);
                return created;
            }
            // Codecs are compared by identity. Registering one type both clientbound and
            // serverbound must pass the same codec instance so that both directions share one
            // Registration.
            if (existing.codec != codec) {
                throw new IllegalStateException(
                        "Fwip payload " + type.id() + " registered twice with different codecs");
            }
            @SuppressWarnings("unchecked")
            Registration<T> match = (Registration<T>) existing;
            return match;
        }
    }

    /** Build the channel from the registrations gathered so far. Does nothing once built. */
    public static void buildChannel() {
        synchronized (REGISTRATIONS) {
            if (channel != null) return;
            PayloadConnection<CustomPacketPayload> connection = ChannelBuilder
                    .named(CHANNEL_NAME)
                    .networkProtocolVersion(1)
                    // A server that has the channel must match the protocol version; one
                    // without it is accepted only when the handshake allows it.
                    .clientAcceptedVersions((status, version) -> status == Channel.VersionTest.Status.PRESENT
                            ? version == 1
                            : Handshake.acceptsClientWithoutFwip())
                    // Servers accept every client.
                    .serverAcceptedVersions((status, version) -> true)
                    .payloadChannel();
            PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> play = connection.play();
            // The loop starts from a bidirectional flow so that an empty registry still gives a
            // flow to build.
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = play.bidirectional();
            int clientbound = 0;
            int serverbound = 0;
            for (Registration<?> reg : REGISTRATIONS.values()) {
                // Each addTo returns a flow and the last one is built, so every type ends up on
                // this one channel.
                flow = reg.addTo(play);
                if (reg.clientHandler != null) clientbound++;
                if (reg.serverHandler != null) serverbound++;
            }
            channel = flow.build();
            Fwip.LOGGER.info("Fwip network channel {} v{} built: {} clientbound, {} serverbound payload types",
                    CHANNEL_NAME, 1, clientbound, serverbound);
        }
    }

    /**
     * Reads the volatile field once so the null check and the return see the same value.
     */
    private static Channel<CustomPacketPayload> channel() {
        Channel<CustomPacketPayload> c = channel;
        if (c == null) throw new IllegalStateException("Fwip network used before the Forge channel was built");
        return c;
    }

    // ---- sending: pre-encode the real payload, ship its bytes inside the wrapper ----

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Fake players and players without a connection are skipped silently, with nothing
        // encoded.
        if (player instanceof ForgeFwipFakePlayer || player.connection == null) return;
        Encoded encoded = encode(payload, player.level().registryAccess(), PacketFlow.CLIENTBOUND);
        if (encoded != null) channel().send(encoded, PacketDistributor.PLAYER.with(player));
    }

    @Override
    public void sendToTracking(Entity entity, CustomPacketPayload payload) {
        // A client-side level has no one to send to, so the call does nothing.
        if (!(entity.level() instanceof ServerLevel level)) return;
        Encoded encoded = encode(payload, level.registryAccess(), PacketFlow.CLIENTBOUND);
        if (encoded != null) channel().send(encoded, PacketDistributor.TRACKING_ENTITY.with(entity));
    }

    @Override
    public void sendToTrackingAndSelf(Entity entity, CustomPacketPayload payload) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        Encoded encoded = encode(payload, level.registryAccess(), PacketFlow.CLIENTBOUND);
        if (encoded != null) channel().send(encoded, PacketDistributor.TRACKING_ENTITY_AND_SELF.with(entity));
    }

    @Override
    public void sendToAll(MinecraftServer server, CustomPacketPayload payload) {
        Encoded encoded = encode(payload, server.registryAccess(), PacketFlow.CLIENTBOUND);
        // A custom target that hands the packet to every player on the server's player list.
        if (encoded != null) channel().send(encoded, new PacketDistributor.PacketTarget(
                packet -> server.getPlayerList().broadcastAll(packet), NetworkDirection.PLAY_TO_CLIENT));
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Fails fast here, before anything client-only is called.
        if (FMLEnvironment.dist.isDedicatedServer()) {
            throw new IllegalStateException(
                    "Fwip: sendToServer(" + payload.type().id() + ") called on a dedicated server");
        }
        ForgeFwipClientNetwork.sendToServer(payload);
    }

    /**
     * Encode and send {@code payload} to the connected server. Returns {@code false}
     * (with nothing sent) when the payload was dropped because it was too large or
     * failed to encode.
     */
    public static boolean sendEncodedToServer(CustomPacketPayload payload, RegistryAccess registryAccess) {
        Encoded encoded = encode(payload, registryAccess, PacketFlow.SERVERBOUND);
        if (encoded == null) return false;
        channel().send(encoded, PacketDistributor.SERVER.noArg());
        return true;
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Fake or connectionless players can never receive, so no lookup is made for them.
        return player instanceof ForgeFwipFakePlayer || player.connection == null
                ? false : isRemotePresent(player.connection.getConnection(), type);
    }

    /**
     * Whether the remote side of {@code connection} announced a channel with the
     * payload type's id. {@code false} also covers a {@code null} or channel-less
     * connection.
     */
    public static boolean isRemotePresent(@Nullable Connection connection, CustomPacketPayload.Type<?> type) {
        // Checks the payload type's own id, not CHANNEL_NAME, against what the remote announced.
        return connection != null && connection.channel() != null
                && NetworkContext.get(connection).getRemoteChannels().contains(type.id());
    }

    /**
     * The pre-encoded bytes of one payload, as the wrapper that rides the channel. It also
     * keeps the payload itself for in-memory connections that pass payloads without codecs.
     */
    private record Encoded(CustomPacketPayload.Type<? extends CustomPacketPayload> type, byte[] bytes,
            CustomPacketPayload payload)
            implements CustomPacketPayload {
    }

    /**
     * Encode {@code payload} into a sendable {@link Encoded}, or {@code null} to drop it
     * when it exceeds the size limit of its flow or its codec fails; each drop is logged.
     * Throws when the payload type is not registered for that flow.
     */
    private static @Nullable Encoded encode(CustomPacketPayload payload, RegistryAccess registryAccess,
            PacketFlow flow) {
        Identifier id = payload.type().id();
        Registration<?> reg;
        synchronized (REGISTRATIONS) {
            reg = REGISTRATIONS.get(id);
        }
        if (reg == null) {
            throw new IllegalArgumentException("Fwip payload " + id + " was never registered");
        }
        // A type registered only for one direction can't be sent the other way. That is a caller
        // error, so it throws rather than dropping.
        if (flow == PacketFlow.CLIENTBOUND ? reg.clientHandler == null : reg.serverHandler == null) {
            throw new IllegalArgumentException("Fwip payload " + id + " is not registered as "
                    + (flow == PacketFlow.CLIENTBOUND ? "clientbound" : "serverbound"));
        }
        // Serverbound is min(1048576, 32767) = 32767 bytes. Clientbound allows 1048576 (1 MiB), so
        // a 40000-byte payload only goes clientbound.
        int limit = flow == PacketFlow.SERVERBOUND
                ? Math.min(1048576, VANILLA_SERVERBOUND_LIMIT)
                : 1048576;
        // A heap buffer that the finally block releases on every exit, including the drop paths.
        ByteBuf raw = Unpooled.buffer();
        try {
            reg.encodeInto(new RegistryFriendlyByteBuf(raw, registryAccess), payload);
            int size = raw.readableBytes();
            if (size > limit) {
                Fwip.LOGGER.error("Dropped Fwip payload {}: {} bytes exceeds the {}-byte limit", id, size, limit);
                return null;
            }
            // The bytes are copied out because raw is released before the Encoded is sent.
            byte[] bytes = new byte[size];
            raw.readBytes(bytes);
            return new Encoded(payload.type(), bytes, payload);
        } catch (RuntimeException e) {
            Fwip.LOGGER.error("Dropped Fwip payload {}: encoding failed", id, e);
            return null;
        } finally {
            raw.release();
        }
    }

    // ---- one registered payload type ---------------------------------------------

    private static final class Registration<T extends CustomPacketPayload> {

        final CustomPacketPayload.Type<T> type;
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        volatile @Nullable Consumer<T> clientHandler;
        volatile @Nullable BiConsumer<T, ServerPlayer> serverHandler;

        Registration(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.type = type;
            this.codec = codec;
        }

        void setClientHandler(Consumer<T> handler) {
            if (clientHandler != null) {
                throw new IllegalStateException("Fwip payload " + type.id() + " registered clientbound twice");
            }
            clientHandler = handler;
        }

        void setServerHandler(BiConsumer<T, ServerPlayer> handler) {
            if (serverHandler != null) {
                throw new IllegalStateException("Fwip payload " + type.id() + " registered serverbound twice");
            }
            serverHandler = handler;
        }

        PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> addTo(
                PayloadProtocol<RegistryFriendlyByteBuf, CustomPacketPayload> play) {
            // The direction follows which handlers are set: both gives bidirectional, client-only
            // gives clientbound, anything else serverbound.
            PayloadFlow<RegistryFriendlyByteBuf, CustomPacketPayload> flow = clientHandler != null && serverHandler != null
                    ? play.bidirectional()
                    : clientHandler != null ? play.clientbound() : play.serverbound();
            // The wrapper codec and the receive callback are shared by both directions of this
            // type.
            return flow.add(type, new WireCodec<>(this), this::receive);
        }

        /** Encode the real payload into the wrapping buffer (sending side). */
        @SuppressWarnings("unchecked")
        void encodeInto(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }

        void receive(@Nullable T payload, CustomPayloadEvent.Context context) {
            // Marked handled before any early return, so dropped and handler-less payloads also
            // count as handled.
            context.setPacketHandled(true);
            if (payload == null) return; // oversized payloads decode to null
            // An in-memory connection delivers the wrapper itself; unwrap the real payload.
            @SuppressWarnings("unchecked")
            T real = (Object) payload instanceof Encoded encoded ? (T) encoded.payload() : payload;
            if (context.isClientSide()) {
                // The volatile field is read once into a local so the scheduled lambda uses the
                // handler seen here.
                Consumer<T> handler = clientHandler;
                if (handler == null) return; // no client handler: no-op
                runOnMainThread(context, type.id(), () -> handler.accept(real));
            } else {
                BiConsumer<T, ServerPlayer> handler = serverHandler;
                if (handler == null) return; // no server handler: no-op
                runOnMainThread(context, type.id(), () -> {
                    // The sender is resolved on the main thread. With no sender the payload is
                    // dropped.
                    ServerPlayer sender = context.getSender();
                    if (sender != null) handler.accept(real, sender);
                });
            }
        }
    }

    /**
     * Writes the stored bytes of {@link Encoded} wrapper payloads verbatim on the sending
     * side and decodes the real payload on the receiving side. An oversized received
     * payload is skipped within its own frame and decodes to {@code null}, so its handler
     * never fires.
     */
    private record WireCodec<T extends CustomPacketPayload>(Registration<T> registration)
            implements StreamCodec<RegistryFriendlyByteBuf, T> {

        @Override
        public @Nullable T decode(RegistryFriendlyByteBuf buf) {
            // The buffer holds only this payload's frame, so readableBytes is the whole payload
            // size.
            int size = buf.readableBytes();
            if (size > 1048576) {
                // Consumes the oversized frame fully so no leftover bytes remain after decode.
                buf.skipBytes(size);
                Fwip.LOGGER.warn("Dropped received Fwip payload {}: {} bytes exceeds the {}-byte limit",
                        registration.type.id(), size, 1048576);
                return null;
            }
            T value = registration.codec.decode(buf);
            // Leftover bytes mean the two sides' codecs disagree. This is raised as a decode error
            // rather than passed on as a partly read payload.
            if (buf.readableBytes() > 0) {
                throw new DecoderException("Fwip payload " + registration.type.id()
                        + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
            }
            return value;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, T value) {
            // Encoded carries the real payload's type, which routes it to this codec; its bytes
            // were already produced by the same codec on the sending side.
            if (value instanceof Encoded encoded) buf.writeBytes(encoded.bytes());
            else registration.codec.encode(buf, value); // never hit: sender always wraps
        }
    }

    /**
     * Run a payload handler on the main thread of its logical side: directly when already
     * there, otherwise scheduled on that side's packet processor as a task packet. A
     * handler exception is logged rather than propagated, and a task rejected because the
     * side is shutting down is dropped with a debug log.
     */
    private static void runOnMainThread(CustomPayloadEvent.Context context, Identifier id, Runnable task) {
        // Catches only RuntimeException, so a handler failure is logged and doesn't reach the
        // network or main thread.
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Fwip.LOGGER.error("Fwip payload handler for {} failed", id, e);
            }
        };
        PacketProcessor processor = LogicalSidedProvider.PACKETS.get(context.isClientSide());
        // Already on the side's main thread, so the handler runs immediately instead of being
        // queued.
        if (processor.isSameThread()) {
            guarded.run();
            return;
        }
        // The receiving connection's listener is the one the processor schedules the task against.
        PacketListener listener = context.getConnection().getPacketListener();
        PacketFlow flow = context.isClientSide() ? PacketFlow.CLIENTBOUND : PacketFlow.SERVERBOUND;
        try {
            // The task is tagged with the receiving flow and the payload's id.
            processor.scheduleIfPossible(listener, new MainThreadTask(new PacketType<>(flow, id), guarded));
        } catch (RejectedExecutionException e) {
            // Shutdown rejection is expected, so it is logged at debug only.
            Fwip.LOGGER.debug("Fwip payload {} arrived while its side was shutting down", id);
        }
    }

    /** The task packet scheduled by {@link #runOnMainThread}; carries one wrapped handler. */
    private record MainThreadTask(PacketType<MainThreadTask> type, Runnable task) implements Packet<PacketListener> {
        @Override
        public void handle(PacketListener listener) {
            // The listener is ignored; the packet only exists to carry the wrapped handler onto
            // the main thread.
            task.run();
        }
    }

    /** Every registered payload id, in registration order. */
    static List<Identifier> registeredIds() {
        synchronized (REGISTRATIONS) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<>(REGISTRATIONS.keySet());
        }
    }
}
