// Stand-in for Minecraft's Commands: only what this mod calls.
package net.minecraft.commands;

public class Commands {
    public static class CommandSelection {
    }
}
