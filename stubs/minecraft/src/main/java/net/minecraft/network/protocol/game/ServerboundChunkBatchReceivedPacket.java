// Stand-in for Minecraft's ServerboundChunkBatchReceivedPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** The client's acknowledgement of chunk batches, with the rate it wants. */
public record ServerboundChunkBatchReceivedPacket(float desiredChunksPerTick) implements ServerGamePacket {
}
