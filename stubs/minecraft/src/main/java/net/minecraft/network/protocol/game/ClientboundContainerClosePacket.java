// Stand-in for Minecraft's ClientboundContainerClosePacket: the launcher's client closes a menu's screen with it.
package net.minecraft.network.protocol.game;

/** The server closed the player's menu: the client closes its screen. */
public record ClientboundContainerClosePacket(int containerId) implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
