// Stand-in for Minecraft's ClientboundSetActionBarTextPacket: a message over the player's hotbar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** The text the client shows over the hotbar for a while. */
public record ClientboundSetActionBarTextPacket(Component text) implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetActionBarText(this);
    }
}
