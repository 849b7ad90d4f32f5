// Stand-in for Forge's PayloadFlow: only what this mod calls.
package net.minecraftforge.network.payload;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;

/** Adds payload types travelling one way (or both ways) to a protocol phase; building makes the channel. */
public final class PayloadFlow<B, T extends CustomPacketPayload> {
    /** One payload type: its codec, its receive handler, and the directions it may travel. */
    public record Payload(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec,
                          BiConsumer<?, CustomPayloadEvent.Context> handler, boolean clientbound, boolean serverbound) {
    }

    private final ChannelBuilder builder;
    private final List<Payload> payloads;
    private final boolean clientbound;
    private final boolean serverbound;

    PayloadFlow(ChannelBuilder builder, List<Payload> payloads, boolean clientbound, boolean serverbound) {
        this.builder = builder;
        this.payloads = payloads;
        this.clientbound = clientbound;
        this.serverbound = serverbound;
    }

    public <P extends T> PayloadFlow<B, T> add(CustomPacketPayload.Type<P> type, StreamCodec<? super B, P> codec,
                                               BiConsumer<P, CustomPayloadEvent.Context> handler) {
        for (Payload payload : payloads) {
            if (payload.type().id().equals(type.id())) {
                throw new IllegalStateException("Payload " + type.id() + " is already on this channel");
            }
        }
        payloads.add(new Payload(type, codec, handler, clientbound, serverbound));
        return this;
    }

    public Channel<T> build() {
        return builder.build(payloads);
    }
}
