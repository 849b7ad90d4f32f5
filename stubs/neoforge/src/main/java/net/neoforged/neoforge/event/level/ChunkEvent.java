// Stand-in for NeoForge's ChunkEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

/** A chunk of a level loads or unloads. */
public abstract class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    protected ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** The chunk finished loading; {@code newChunk} when it was just generated. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(Level level, ChunkAccess chunk, boolean newChunk) {
            super(level, chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }

    /** The chunk is about to unload. */
    public static class Unload extends ChunkEvent {
        public Unload(Level level, ChunkAccess chunk) {
            super(level, chunk);
        }
    }
}
