// Stand-in for Minecraft's ClientboundSetTimePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
}
