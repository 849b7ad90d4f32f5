// Stand-in for Minecraft's LevelChunk: only what this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk that belongs to a level. */
public class LevelChunk extends ChunkAccess {
    /** Whether the chunk has been read from the world's folder or generated, and is in use. */
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    public Level getLevel() {
        return level;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
