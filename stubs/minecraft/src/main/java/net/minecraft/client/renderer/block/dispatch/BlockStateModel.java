// Stand-in for Minecraft's BlockStateModel: only what this mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
