// Stand-in for Minecraft's CustomPacketPayload: only what this mod calls.
package net.minecraft.network.protocol.common.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A mod's own message, carried in a custom payload packet. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The payload's id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /** A payload type with the codec of its payloads. */
    record TypeAndCodec<B, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {
    }

    /** The codec for an id no registered type has. */
    interface FallbackProvider<B> {
        StreamCodec<B, ? extends CustomPacketPayload> create(Identifier id);
    }

    /**
     * Writes a payload as its type's id followed by its body, and reads it back with the codec registered for the id,
     * else with the fallback's.
     */
    static <B extends FriendlyByteBuf> StreamCodec<B, CustomPacketPayload> codec(FallbackProvider<B> fallback,
            List<TypeAndCodec<? super B, ?>> types) {
        Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> byId = new HashMap<>();
        for (TypeAndCodec<? super B, ?> entry : types) byId.put(entry.type().id(), entry.codec());
        return new StreamCodec<>() {
            private StreamCodec<? super B, ? extends CustomPacketPayload> findCodec(Identifier id) {
                StreamCodec<? super B, ? extends CustomPacketPayload> codec = byId.get(id);
                return codec != null ? codec : fallback.create(id);
            }

            @Override
            public CustomPacketPayload decode(B buf) {
                Identifier id = Identifier.parse(buf.readUtf());
                return findCodec(id).decode(buf);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void encode(B buf, CustomPacketPayload value) {
                Identifier id = value.type().id();
                buf.writeUtf(id.toString());
                ((StreamCodec<? super B, CustomPacketPayload>) findCodec(id)).encode(buf, value);
            }
        };
    }
}
