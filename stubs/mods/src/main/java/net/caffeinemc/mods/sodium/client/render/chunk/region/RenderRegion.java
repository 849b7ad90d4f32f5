// Stand-in for Sodium's RenderRegion: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegion {
}
