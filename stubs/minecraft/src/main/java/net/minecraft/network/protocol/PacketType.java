// Stand-in for Minecraft's PacketType: only what this mod calls.
package net.minecraft.network.protocol;

public class PacketType<T> {
}
