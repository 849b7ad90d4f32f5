// Stand-in for Minecraft's ServerboundUseItemOnPacket: what the client's use key sends at a block.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** The client used the hand's item on the block it looks at. */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) implements ServerGamePacket {
}
