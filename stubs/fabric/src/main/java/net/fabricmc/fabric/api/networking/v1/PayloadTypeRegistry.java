// Stand-in for Fabric API's PayloadTypeRegistry: only what this mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The payload types (with their codecs) one protocol phase and direction can carry, keyed by payload id.
 * {@code B} is the buffer the codecs read and write.
 */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CONFIGURATION_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> CONFIGURATION_C2S = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S = new PayloadTypeRegistry<>();

    /** One registered payload type; {@code maxSize} is -1 when the registration gave no size of its own. */
    public record Entry<B>(CustomPacketPayload.Type<?> type, StreamCodec<? super B, ?> codec, int maxSize) {
    }

    private final Map<Identifier, Entry<B>> entries = new LinkedHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CONFIGURATION_S2C;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return CONFIGURATION_C2S;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PLAY_C2S;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        put(type, codec, -1);
    }

    /** Registers a payload type whose encoded form may be up to {@code maxPacketSize} bytes. */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super B, T> codec, int maxPacketSize) {
        if (maxPacketSize < 0) {
            throw new IllegalArgumentException("Negative max packet size " + maxPacketSize + " for " + type.id());
        }
        put(type, codec, maxPacketSize);
    }

    private synchronized void put(CustomPacketPayload.Type<?> type, StreamCodec<? super B, ?> codec, int maxSize) {
        if (entries.containsKey(type.id())) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
        entries.put(type.id(), new Entry<>(type, codec, maxSize));
    }

    public synchronized @Nullable Entry<B> get(Identifier id) {
        return entries.get(id);
    }

    public synchronized Map<Identifier, Entry<B>> entries() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }
}
