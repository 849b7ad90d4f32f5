// Stand-in for Sodium's TerrainRenderPass: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
}
