// Stand-in for Minecraft's ServerGamePacketListener: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The server side in the play phase. */
public interface ServerGamePacketListener extends PacketListener {
    /** Receives any play packet sent by the client. */
    void handlePacket(ServerGamePacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleChatCommand(ServerboundChatCommandPacket packet);
}
