// Stand-in for Minecraft's ClientboundCustomPayloadPacket: only what this mod calls.
package net.minecraft.network.protocol.common;

public class ClientboundCustomPayloadPacket {
}
