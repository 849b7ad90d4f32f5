// Stand-in for Minecraft's CommandBuildContext: only what this mod calls.
package net.minecraft.commands;

public class CommandBuildContext {
}
