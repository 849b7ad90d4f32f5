// Stand-in for Minecraft's SummonCommand: only what this mod calls.
package net.minecraft.server.commands;

public class SummonCommand {
}
