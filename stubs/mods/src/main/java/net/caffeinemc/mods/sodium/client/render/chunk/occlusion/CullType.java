// Stand-in for Sodium's CullType: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public class CullType {
}
