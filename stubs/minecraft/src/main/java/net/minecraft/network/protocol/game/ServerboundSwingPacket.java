// Stand-in for Minecraft's ServerboundSwingPacket: the client's player swung its arm.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

/** The client's player swung the hand's arm. */
public record ServerboundSwingPacket(InteractionHand hand) implements ServerGamePacket {
}
