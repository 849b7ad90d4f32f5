// Stand-in for Minecraft's BlockPosArgument: only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
