package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Fabric {@link FwipNetwork}: {@link PayloadTypeRegistry#registerLarge} payload registration, global
 * {@link ServerPlayNetworking} receivers, a side-lazy client sender, and a wire-size drop guard
 * (through a reused scratch buffer). Clientbound packets are built with
 * {@link ServerPlayNetworking#createClientboundPacket}.
 */
public final class FabricFwipNetwork implements FwipNetwork {
    /**
     * A client-side receiver waiting to be attached. The handler runs for each incoming payload of
     * this type.
     */
    public record PendingClientbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                                    Consumer<T> handler) {
    }

    /**
     * Codec-encode scratch capacity above which the buffer is discarded instead of kept.
     */
    private static final int SCRATCH_KEEP_BYTES = 64 * 1024;

    /**
     * Wire codecs backing size-aware sends, keyed by type id.
     */
    private static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS =
            new ConcurrentHashMap<>();
    /**
     * Payload ids already reported over the cap.
     */
    private static final Set<Identifier> REPORTED_OVERSIZE = ConcurrentHashMap.newKeySet();
    /**
     * Reused across sends to spare a buffer allocation per size check.
     */
    private static final ThreadLocal<ByteBuf> SCRATCH = ThreadLocal.withInitial(() -> Unpooled.buffer(1024));

    /**
     * Guards PENDING_CLIENTBOUND and clientReceiverRegistrar. Both are touched only inside
     * synchronized blocks on this lock.
     */
    private static final Object CLIENT_LOCK = new Object();

    /**
     * Registrations that arrived before the client attached a receiver registrar.
     */
    private static final List<PendingClientbound<?>> PENDING_CLIENTBOUND = new ArrayList<>();
    private static @Nullable Consumer<PendingClientbound<?>> clientReceiverRegistrar;
    /**
     * Volatile because sendToServer reads it without taking CLIENT_LOCK.
     */
    private static volatile @Nullable Consumer<CustomPacketPayload> clientSender;

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    Consumer<T> handler) {
        // The 1048576-byte (1 MiB) limit here must match the checks in fits and sizeLimited.
        // Change all three together.
        PayloadTypeRegistry.clientboundPlay().registerLarge(type, sizeLimited(type, codec), 1048576);
        // A later registration with the same id replaces the codec that fits measures with.
        CODECS.put(type.id(), codec);
        // The payload type and codec are registered before this return, so a dedicated server can
        // still encode and send the payload.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
            return; // dedicated server: nothing on this side will ever receive the payload
        }
        PendingClientbound<T> pending = new PendingClientbound<>(type, handler);
        // hand off atomically: a registration arriving mid-attach must neither be lost nor
        // replayed twice
        synchronized (CLIENT_LOCK) {
            Consumer<PendingClientbound<?>> registrar = clientReceiverRegistrar;
            if (registrar != null) {
                registrar.accept(pending); // client already attached: receiver goes live directly
            } else {
                PENDING_CLIENTBOUND.add(pending);
            }
        }
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    BiConsumer<T, ServerPlayer> handler) {
        PayloadTypeRegistry.serverboundPlay().registerLarge(type, sizeLimited(type, codec), 1048576);
        CODECS.put(type.id(), codec);
        // A global receiver covers every player connection, current and future. The handler gets
        // the sending player.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // A payload that does not fit is skipped without an exception, and the failure is logged
        // inside fits. Such a payload is encoded twice: once here to measure it, and again when
        // the packet is written.
        if (fits(payload, player.level().registryAccess())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    @Override
    public void sendToTracking(Entity entity, CustomPacketPayload payload) {
        ServerLevel level = serverLevel(entity);
        if (fits(payload, level.registryAccess())) {
            level.getChunkSource().sendToTrackingPlayers(entity, clientboundPacket(payload));
        }
    }

    @Override
    public void sendToTrackingAndSelf(Entity entity, CustomPacketPayload payload) {
        ServerLevel level = serverLevel(entity);
        if (fits(payload, level.registryAccess())) {
            level.getChunkSource().sendToTrackingPlayersAndSelf(entity, clientboundPacket(payload));
        }
    }

    @Override
    public void sendToAll(MinecraftServer server, CustomPacketPayload payload) {
        if (fits(payload, server.registryAccess())) {
            server.getPlayerList().broadcastAll(clientboundPacket(payload));
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> sender = clientSender;
        // Only attachClient sets this, so a dedicated server, or a call made before attach, always
        // throws.
        if (sender == null) {
            throw new IllegalStateException("Fwip: sendToServer(" + payload.type().id() + ") called without a client");
        }
        sender.accept(payload);
    }

    @Override
    public boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    /**
     * Client-only: wires deferred receiver registrations to {@code receiverRegistrar} and opens {@link #sendToServer}.
     * <p>
     * The pending list is consumed under the registration lock so a concurrent {@code registerClientbound} neither
     * double-registers nor is dropped.
     */
    public static void attachClient(Consumer<PendingClientbound<?>> receiverRegistrar,
                                    Consumer<CustomPacketPayload> sender) {
        synchronized (CLIENT_LOCK) {
            clientReceiverRegistrar = receiverRegistrar;
            clientSender = sender;
            // Replayed in registration order and cleared while holding the lock. A concurrent
            // registerClientbound therefore finds either this list or the registrar, never
            // neither.
            for (PendingClientbound<?> pending : PENDING_CLIENTBOUND) {
                receiverRegistrar.accept(pending);
            }
            PENDING_CLIENTBOUND.clear();
        }
    }

    /**
     * True if the payload fits the wire cap, measured through registry-friendly framing; oversized
     * or unencodable payloads are dropped, with one oversize report per payload type.
     */
    public static boolean fits(CustomPacketPayload payload, RegistryAccess registryAccess) {
        Identifier id = payload.type().id();
        // The map loses the payload's type parameter, so the raw codec takes the payload
        // unchecked.
        StreamCodec codec = CODECS.get(id);
        if (codec == null) {
            // A payload registered elsewhere has no codec here and is always reported as fitting.
            return true; // types not registered here are left to the platform API
        }
        ByteBuf raw = SCRATCH.get();
        // clear resets the indices but keeps the capacity. Because the buffer is per thread,
        // concurrent sends on different threads never share it.
        raw.clear();
        int size;
        try {
            codec.encode(new RegistryFriendlyByteBuf(raw, registryAccess), payload);
            // Since the indices start at 0, writerIndex is the encoded byte count. For example, a
            // 300-byte encode gives 300.
            size = raw.writerIndex();
        } catch (RuntimeException e) {
            // same drop-don't-crash contract as the size guard: one unencodable payload must not
            // take down a send loop — and it can never fit the wire
            Fwip.LOGGER.error("Fwip: payload {} failed to encode and was dropped", id, e);
            return false;
        } finally {
            // This runs on both success and failure. A buffer grown past 65536 bytes is replaced
            // with a 1024-byte one, so each thread keeps at most 64 KiB.
            if (raw.capacity() > SCRATCH_KEEP_BYTES) {
                SCRATCH.set(Unpooled.buffer(1024)); // shed an inflated buffer; keep the ~1KiB one
            }
        }
        if (size > 1048576) {
            // add returns false for an id already present, and the set is never cleared. Each id
            // is therefore logged at most once per process.
            if (REPORTED_OVERSIZE.add(id)) {
                Fwip.LOGGER.error("Fwip: dropped payload {}: {} bytes exceeds the {}-byte cap "
                        + "(further drops of this payload type are not logged)", id, size, 1048576);
            }
            return false;
        }
        return true;
    }

    /**
     * Inbound mirror of the send-side guard: decoding rejects any payload whose readable bytes exceed
     * the cap. Decode runs after the read, so this caps processing, not the allocation itself.
     */
    private static <T extends CustomPacketPayload> StreamCodec<RegistryFriendlyByteBuf, T> sizeLimited(CustomPacketPayload.Type<T> type,
                                                                                                       StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                // Everything readable belongs to this payload. For example, 1048577 bytes throws
                // before the wrapped codec reads anything.
                int size = buf.readableBytes();
                if (size > 1048576) {
                    throw new DecoderException("Fwip payload " + type.id() + " is " + size
                            + " bytes, over the 1048576-byte cap");
                }
                return codec.decode(buf);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                // Encoding is not size-checked here; the outbound check lives in fits.
                codec.encode(buf, value);
            }
        };
    }

    private static Packet<ClientCommonPacketListener> clientboundPacket(CustomPacketPayload payload) {
        return ServerPlayNetworking.createClientboundPacket(payload);
    }

    private static ServerLevel serverLevel(Entity entity) {
        // Entity tracking goes through the server chunk source, so an entity in a client level is
        // rejected.
        if (entity.level() instanceof ServerLevel level) {
            return level;
        }
        throw new IllegalArgumentException("Fwip: tracking sends are server-side only (entity " + entity + ")");
    }
}
