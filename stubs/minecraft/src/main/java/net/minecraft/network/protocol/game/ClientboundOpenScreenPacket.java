// Stand-in for Minecraft's ClientboundOpenScreenPacket: the launcher's client opens a menu's screen with it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

/** The server opened a menu for the player: the client makes its copy of the menu and shows the menu's screen. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> menuType, Component title)
        implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
