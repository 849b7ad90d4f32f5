// Stand-in for Minecraft's SectionOcclusionGraph: only what this mod calls.
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
}
