// Stand-in for Minecraft's ServerboundClientInformationPacket: only what this mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.game.ServerGamePacket;
import net.minecraft.server.level.ClientInformation;

/** The client's settings the server keeps for its player (its view distance, main hand, particles). */
public record ServerboundClientInformationPacket(ClientInformation information) implements ServerGamePacket {
}
