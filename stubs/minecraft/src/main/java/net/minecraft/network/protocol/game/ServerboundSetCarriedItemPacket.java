// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: the hotbar slot the client's player selected.
package net.minecraft.network.protocol.game;

/** The client's player selected this hotbar slot (0-8). */
public record ServerboundSetCarriedItemPacket(int slot) implements ServerGamePacket {
}
