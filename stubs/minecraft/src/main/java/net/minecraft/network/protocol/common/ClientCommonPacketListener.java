// Stand-in for Minecraft's ClientCommonPacketListener: only what this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

/** The client side, in the configuration and play phases. */
public interface ClientCommonPacketListener extends PacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
