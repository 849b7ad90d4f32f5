// Stand-in for Minecraft's ChunkTrackingView: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The chunks a player is sent: a square of view distance around a centre chunk. */
public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    boolean contains(int chunkX, int chunkZ);

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int chunkX, int chunkZ) {
            return Math.abs(chunkX - center.x()) <= viewDistance && Math.abs(chunkZ - center.z()) <= viewDistance;
        }
    }
}
