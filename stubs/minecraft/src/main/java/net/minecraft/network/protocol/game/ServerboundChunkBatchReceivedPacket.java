// Stand-in for Minecraft's ServerboundChunkBatchReceivedPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundChunkBatchReceivedPacket {
}
