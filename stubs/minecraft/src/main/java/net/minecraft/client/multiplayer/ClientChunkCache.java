// Stand-in for Minecraft's ClientChunkCache: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jspecify.annotations.Nullable;

/** The chunks the client holds: the level's loaded chunks, and which of them changed since the last frame. */
public class ClientChunkCache {
    private final ClientLevel level;
    private int updateGeneration;
    /** The chunks whose light has arrived. */
    private final Set<Long> litChunks = new HashSet<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The loaded chunk, or null when it is not loaded (a missing chunk is made only when create is asked). */
    public @Nullable LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
        return create || this.level.hasChunk(chunkX, chunkZ) ? this.level.getChunk(chunkX, chunkZ) : null;
    }

    /** The chunk's light arrived: it counts as changed for the next frame. */
    public void onLightUpdate(int chunkX, int chunkZ) {
        this.litChunks.add(ChunkPos.pack(chunkX, chunkZ));
        this.updateGeneration++;
    }

    /** Whether the chunk's light has arrived (it came with the chunk the server sent). */
    public boolean isLit(int chunkX, int chunkZ) {
        return this.litChunks.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Starts a new round of section-update tracking for the next frame. */
    public void flipUpdateTrackingSets() {
        this.updateGeneration++;
    }
}
