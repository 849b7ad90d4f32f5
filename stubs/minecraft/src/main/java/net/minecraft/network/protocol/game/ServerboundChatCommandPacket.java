// Stand-in for Minecraft's ServerboundChatCommandPacket: a command line the client sends.
package net.minecraft.network.protocol.game;

/** A command the player sent (without its slash): the server runs it as the player's. */
public record ServerboundChatCommandPacket(String command) implements ServerGamePacket {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleChatCommand(this);
    }
}
