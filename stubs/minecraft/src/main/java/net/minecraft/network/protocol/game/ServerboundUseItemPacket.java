// Stand-in for Minecraft's ServerboundUseItemPacket: what the client's use key sends.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;

/** The client used the hand's item in the air, looking that way. */
public record ServerboundUseItemPacket(InteractionHand hand, float yRot, float xRot) implements ServerGamePacket {
}
