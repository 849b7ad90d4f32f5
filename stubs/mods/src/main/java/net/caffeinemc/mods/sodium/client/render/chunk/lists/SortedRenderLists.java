// Stand-in for Sodium's SortedRenderLists: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public class SortedRenderLists {
}
