// Stand-in for Minecraft's RenderBuffers: only what this mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
}
