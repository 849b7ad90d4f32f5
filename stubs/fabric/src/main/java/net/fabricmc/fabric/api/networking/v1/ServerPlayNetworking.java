// Stand-in for Fabric API's ServerPlayNetworking: only what this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Play-phase networking on the server: global receivers by payload id, the channels each player's client
 * declared, and sending payloads to a player.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, Set<Identifier>> REMOTE_CHANNELS = new WeakHashMap<>();

    private ServerPlayNetworking() {}

    /** Registers the handler for every player's payloads of this type; false when one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Hands a payload that arrived from {@code player} to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(player));
        return true;
    }

    /** Records the channels {@code player}'s client declared it can receive. */
    public static void setRemoteChannels(ServerPlayer player, Set<Identifier> channels) {
        synchronized (REMOTE_CHANNELS) {
            REMOTE_CHANNELS.put(player, Set.copyOf(channels));
        }
    }

    /** Whether {@code player}'s client declared the channel of this payload type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        synchronized (REMOTE_CHANNELS) {
            Set<Identifier> channels = REMOTE_CHANNELS.get(player);
            return channels != null && channels.contains(type.id());
        }
    }

    public static Packet<ClientCommonPacketListener> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(createClientboundPacket(payload));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload came from. */
    public record Context(ServerPlayer player) {
    }
}
