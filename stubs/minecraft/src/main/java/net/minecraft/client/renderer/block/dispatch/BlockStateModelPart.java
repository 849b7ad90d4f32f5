// Stand-in for Minecraft's BlockStateModelPart: only what this mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
