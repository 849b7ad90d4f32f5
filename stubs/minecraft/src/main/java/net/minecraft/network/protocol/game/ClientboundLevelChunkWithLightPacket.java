// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk sent to the client with its light, by chunk coordinates: its blocks, as its ground (the column every part of
 * it has, from the level's bottom up) and the blocks set in it.
 */
public class ClientboundLevelChunkWithLightPacket implements ClientGamePacket {
    private final int x;
    private final int z;
    private final List<BlockState> ground;
    private final Map<BlockPos, BlockState> blocks;

    public ClientboundLevelChunkWithLightPacket(int x, int z, List<BlockState> ground, Map<BlockPos, BlockState> blocks) {
        this.x = x;
        this.z = z;
        this.ground = List.copyOf(ground);
        this.blocks = Map.copyOf(blocks);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public List<BlockState> ground() {
        return ground;
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }
}
