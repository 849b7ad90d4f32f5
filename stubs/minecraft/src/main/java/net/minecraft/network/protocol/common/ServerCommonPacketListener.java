// Stand-in for Minecraft's ServerCommonPacketListener: only what this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

/** The server side, in the configuration and play phases. */
public interface ServerCommonPacketListener extends PacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
