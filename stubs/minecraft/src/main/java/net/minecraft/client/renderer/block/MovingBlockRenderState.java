// Stand-in for Minecraft's MovingBlockRenderState: only what this mod calls.
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState {
}
