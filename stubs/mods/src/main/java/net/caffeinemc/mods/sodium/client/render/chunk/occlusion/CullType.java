// Stand-in for Sodium's CullType: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

/** What a cull result was computed for. */
public enum CullType {
}
