// Stand-in for Forge's PayloadProtocol: only what this mod calls.
package net.minecraftforge.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.network.ChannelBuilder;

/** One protocol phase of a payload channel; every flow opened from it adds to the same payload list. */
public final class PayloadProtocol<B, T extends CustomPacketPayload> {
    private final ChannelBuilder builder;
    private final List<PayloadFlow.Payload> payloads = new ArrayList<>();

    PayloadProtocol(ChannelBuilder builder) {
        this.builder = builder;
    }

    public PayloadFlow<B, T> bidirectional() {
        return new PayloadFlow<>(builder, payloads, true, true);
    }

    public PayloadFlow<B, T> clientbound() {
        return new PayloadFlow<>(builder, payloads, true, false);
    }

    public PayloadFlow<B, T> serverbound() {
        return new PayloadFlow<>(builder, payloads, false, true);
    }
}
