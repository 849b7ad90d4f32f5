// Stand-in for Sodium's DefaultTerrainRenderPasses: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public final class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass("translucent");

    private DefaultTerrainRenderPasses() {
    }
}
