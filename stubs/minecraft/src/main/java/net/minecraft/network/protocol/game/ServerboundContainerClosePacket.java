// Stand-in for Minecraft's ServerboundContainerClosePacket: what the client sends when its menu's screen closes.
package net.minecraft.network.protocol.game;

/** The player closed the menu's screen: the server closes the menu. */
public record ServerboundContainerClosePacket(int containerId) implements ServerGamePacket {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
