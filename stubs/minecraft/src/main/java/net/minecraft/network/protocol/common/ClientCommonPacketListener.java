// Stand-in for Minecraft's ClientCommonPacketListener: only what this mod calls.
package net.minecraft.network.protocol.common;

public class ClientCommonPacketListener {
}
