// Stand-in for Minecraft's ClientboundGameEventPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundGameEventPacket {
}
