// Stand-in for Minecraft's BlockTintSource: only what this mod calls.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
