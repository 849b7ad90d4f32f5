// Stand-in for Minecraft's PacketFlow: only what this mod calls.
package net.minecraft.network.protocol;

public class PacketFlow {
}
