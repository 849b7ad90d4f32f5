// Stand-in for Minecraft's ClientboundAddEntityPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
