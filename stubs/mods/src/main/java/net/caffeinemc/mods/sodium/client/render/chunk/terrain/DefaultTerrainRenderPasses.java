// Stand-in for Sodium's DefaultTerrainRenderPasses: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class DefaultTerrainRenderPasses {
}
