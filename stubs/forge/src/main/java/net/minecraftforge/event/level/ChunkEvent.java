// Stand-in for Forge's ChunkEvent: only what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** A chunk loads or unloads, in the level it belongs to. */
public abstract class ChunkEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public Level getLevel() {
        return chunk.getLevel();
    }

    /** The chunk finished loading; {@code newChunk} when it was just generated. */
    public static final class Load extends ChunkEvent {
        public static final EventBus<Load> BUS = EventBus.create(Load.class);

        private final boolean newChunk;

        public Load(LevelChunk chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk() {
            return newChunk;
        }
    }

    /** The chunk is about to unload. */
    public static final class Unload extends ChunkEvent {
        public static final EventBus<Unload> BUS = EventBus.create(Unload.class);

        public Unload(LevelChunk chunk) {
            super(chunk);
        }
    }
}
