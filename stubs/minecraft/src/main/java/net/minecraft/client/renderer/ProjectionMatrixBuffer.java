// Stand-in for Minecraft's ProjectionMatrixBuffer: only what this mod calls.
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer {
}
