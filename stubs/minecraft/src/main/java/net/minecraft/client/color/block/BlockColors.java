// Stand-in for Minecraft's BlockColors: only what this mod calls.
package net.minecraft.client.color.block;

public class BlockColors {
}
