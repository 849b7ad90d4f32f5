// Stand-in for Minecraft's ChunkSectionLayer: only what this mod calls.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionLayer {
}
