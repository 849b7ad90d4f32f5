// Stand-in for Sodium's ChunkRenderList: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public class ChunkRenderList {
}
