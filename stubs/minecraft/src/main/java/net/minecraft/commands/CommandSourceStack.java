// Stand-in for Minecraft's CommandSourceStack: only what this mod calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
