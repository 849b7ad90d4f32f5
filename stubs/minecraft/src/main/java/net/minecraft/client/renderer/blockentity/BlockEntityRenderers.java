// Stand-in for Minecraft's BlockEntityRenderers: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderers {
}
