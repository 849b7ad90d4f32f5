// Stand-in for Minecraft's ResourceArgument: only what this mod calls.
package net.minecraft.commands.arguments;

public class ResourceArgument {
}
