// Stand-in for Minecraft's BlockEntityRenderState: only what this mod calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
