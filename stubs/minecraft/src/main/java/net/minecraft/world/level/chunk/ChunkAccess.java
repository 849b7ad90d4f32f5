// Stand-in for Minecraft's ChunkAccess: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of a level, split into 16-high sections from the level's bottom. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final Level level;

    protected ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    /** The level's state there (a chunk is a view over its level). */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (level.getMinY() >> 4);
    }

    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos, index + (level.getMinY() >> 4));
    }
}
