// Stand-in for Minecraft's ChunkSectionLayer: only what this mod calls.
package net.minecraft.client.renderer.chunk;

/** The passes a section's block faces are drawn in. */
public enum ChunkSectionLayer {
    SOLID(false),
    CUTOUT(false),
    TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean translucent() {
        return this.translucent;
    }
}
