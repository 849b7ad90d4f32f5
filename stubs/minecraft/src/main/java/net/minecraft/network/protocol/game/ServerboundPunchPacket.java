// Stand-in for Minecraft's ServerboundPunchPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundPunchPacket {
}
