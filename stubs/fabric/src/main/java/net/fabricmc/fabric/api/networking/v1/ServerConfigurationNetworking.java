// Stand-in for Fabric API's ServerConfigurationNetworking: only what this mod calls.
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Configuration-phase networking on the server: global receivers by payload id, and for each open
 * configuration connection its server and the channels its client declared.
 */
public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerConfigurationPacketListenerImpl, Connection> CONNECTIONS = new WeakHashMap<>();

    private record Connection(MinecraftServer server, Set<Identifier> remoteChannels) {
    }

    private ServerConfigurationNetworking() {}

    /** Registers the handler for every connection's payloads of this type; false when one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Records an open configuration connection: its server and the channels its client declared. */
    public static void open(ServerConfigurationPacketListenerImpl listener, MinecraftServer server,
                            Set<Identifier> remoteChannels) {
        synchronized (CONNECTIONS) {
            CONNECTIONS.put(listener, new Connection(server, Set.copyOf(remoteChannels)));
        }
    }

    /** Hands a payload that arrived on {@code listener} to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerConfigurationPacketListenerImpl listener,
                                                                  T payload) {
        ConfigurationPacketHandler<T> handler = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context(getServer(listener), listener));
        return true;
    }

    /** Whether the client on {@code listener} declared the channel of this payload type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload.Type<?> type) {
        return connection(listener).remoteChannels().contains(type.id());
    }

    public static MinecraftServer getServer(ServerConfigurationPacketListenerImpl listener) {
        return connection(listener).server();
    }

    public static Packet<ClientCommonPacketListener> createClientboundPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    private static Connection connection(ServerConfigurationPacketListenerImpl listener) {
        synchronized (CONNECTIONS) {
            Connection connection = CONNECTIONS.get(listener);
            if (connection == null) {
                throw new IllegalStateException("No open configuration connection for " + listener);
            }
            return connection;
        }
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload came from. */
    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener) {
    }
}
