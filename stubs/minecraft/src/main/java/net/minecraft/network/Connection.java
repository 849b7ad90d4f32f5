// Stand-in for Minecraft's Connection: only what this mod calls.
package net.minecraft.network;

public class Connection {
}
