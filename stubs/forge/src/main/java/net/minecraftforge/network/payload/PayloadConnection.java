// Stand-in for Forge's PayloadConnection: only what this mod calls.
package net.minecraftforge.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.network.ChannelBuilder;

/** A payload channel being described, phase by phase. */
public final class PayloadConnection<T extends CustomPacketPayload> {
    private final ChannelBuilder builder;

    public PayloadConnection(ChannelBuilder builder) {
        this.builder = builder;
    }

    /** The play phase, whose payloads are read with registry access. */
    public PayloadProtocol<RegistryFriendlyByteBuf, T> play() {
        return new PayloadProtocol<>(builder);
    }
}
