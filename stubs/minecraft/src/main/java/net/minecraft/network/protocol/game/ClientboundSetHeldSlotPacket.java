// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetHeldSlotPacket {
}
