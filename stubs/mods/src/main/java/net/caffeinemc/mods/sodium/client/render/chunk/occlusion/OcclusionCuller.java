// Stand-in for Sodium's OcclusionCuller: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public class OcclusionCuller {
}
