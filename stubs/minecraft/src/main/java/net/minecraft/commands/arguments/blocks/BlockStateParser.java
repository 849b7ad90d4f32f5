// Stand-in for Minecraft's BlockStateParser: only what this mod calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
