// Stand-in for Minecraft's ClientboundBundlePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBundlePacket {
}
