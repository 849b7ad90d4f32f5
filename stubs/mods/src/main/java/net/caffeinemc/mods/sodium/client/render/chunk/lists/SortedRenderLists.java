// Stand-in for Sodium's SortedRenderLists: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.List;

/** The per-region render lists of a frame, in draw order. */
public final class SortedRenderLists {
    private final List<ChunkRenderList> lists;

    private SortedRenderLists(List<ChunkRenderList> lists) {
        this.lists = List.copyOf(lists);
    }

    public static SortedRenderLists empty() {
        return new SortedRenderLists(List.of());
    }

    public List<ChunkRenderList> lists() {
        return lists;
    }
}
