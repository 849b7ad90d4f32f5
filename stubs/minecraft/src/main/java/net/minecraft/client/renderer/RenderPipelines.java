// Stand-in for Minecraft's RenderPipelines: only what this mod calls.
package net.minecraft.client.renderer;

public class RenderPipelines {
}
