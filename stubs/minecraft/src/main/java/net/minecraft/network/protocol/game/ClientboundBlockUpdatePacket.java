// Stand-in for Minecraft's ClientboundBlockUpdatePacket: a block of a chunk the client has changed.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block at {@code pos} is now {@code blockState}. */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements ClientGamePacket {
}
