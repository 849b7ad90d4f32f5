// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk sent to the client with its light, by chunk coordinates: its blocks, as its ground (the column every part of
 * it has, from the level's bottom up) and the blocks set in it, and its block entities' update tags.
 */
public class ClientboundLevelChunkWithLightPacket implements ClientGamePacket {
    private final int x;
    private final int z;
    private final List<BlockState> ground;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, CompoundTag> blockEntities;

    public ClientboundLevelChunkWithLightPacket(int x, int z, List<BlockState> ground, Map<BlockPos, BlockState> blocks,
            Map<BlockPos, CompoundTag> blockEntities) {
        this.x = x;
        this.z = z;
        this.ground = List.copyOf(ground);
        this.blocks = Map.copyOf(blocks);
        this.blockEntities = Map.copyOf(blockEntities);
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

    public Map<BlockPos, CompoundTag> blockEntities() {
        return blockEntities;
    }
}
