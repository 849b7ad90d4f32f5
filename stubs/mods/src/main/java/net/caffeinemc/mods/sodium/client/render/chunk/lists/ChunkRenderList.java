// Stand-in for Sodium's ChunkRenderList: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

/** The sections of one region to draw this frame. */
public final class ChunkRenderList {
    private final RenderRegion region;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }
}
