// Stand-in for Minecraft's DimensionArgument: only what this mod calls.
package net.minecraft.commands.arguments;

public class DimensionArgument {
}
