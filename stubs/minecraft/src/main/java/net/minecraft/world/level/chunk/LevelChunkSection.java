// Stand-in for Minecraft's LevelChunkSection: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 view over a level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    public LevelChunkSection(Level level, ChunkPos chunk, int sectionY) {
        this.level = level;
        this.baseX = chunk.x() << 4;
        this.baseY = sectionY << 4;
        this.baseZ = chunk.z() << 4;
    }

    /**
     * Reads through to the level at the section's absolute position, whereas Minecraft's section
     * holds its own block storage.
     */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    public boolean hasOnlyAir() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!getBlockState(x, y, z).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
