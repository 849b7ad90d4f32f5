// Stand-in for Minecraft's ClientboundSetHeldSlotPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

/** Selects a hotbar slot on the client. */
public record ClientboundSetHeldSlotPacket(int slot) implements ClientGamePacket {
}
