// Stand-in for Minecraft's PacketProcessor: only what this mod calls.
package net.minecraft.network;

public class PacketProcessor {
}
