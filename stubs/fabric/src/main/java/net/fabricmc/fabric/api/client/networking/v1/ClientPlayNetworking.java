// Stand-in for Fabric API's ClientPlayNetworking: only what this mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Play-phase networking on the client: global receivers by payload id, and the payloads sent to the server
 * (kept in order until the connection takes them).
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<CustomPacketPayload> OUTGOING = new ArrayList<>();

    private ClientPlayNetworking() {}

    /** Registers the handler for payloads of this type; false when one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Hands a payload from the server to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, new Context());
        return true;
    }

    public static void send(CustomPacketPayload payload) {
        synchronized (OUTGOING) {
            OUTGOING.add(payload);
        }
    }

    /** Takes the payloads sent since the last call, oldest first. */
    public static List<CustomPacketPayload> drainOutgoing() {
        synchronized (OUTGOING) {
            List<CustomPacketPayload> sent = new ArrayList<>(OUTGOING);
            OUTGOING.clear();
            return sent;
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The receive context; this mod reads nothing from it. */
    public record Context() {
    }
}
