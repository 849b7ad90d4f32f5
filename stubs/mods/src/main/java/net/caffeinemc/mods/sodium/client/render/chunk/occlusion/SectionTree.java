// Stand-in for Sodium's SectionTree: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public class SectionTree {
}
