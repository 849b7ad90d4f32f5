// Stand-in for Sodium's TerrainRenderPass: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

/** A pass terrain is drawn in. */
public final class TerrainRenderPass {
    private final String name;

    public TerrainRenderPass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
