// Stand-in for Minecraft's BlockStateModelSet: only what this mod calls.
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
