// Stand-in for Minecraft's ClientboundSetHealthPacket: what the server tells a client of its own player's health.
package net.minecraft.network.protocol.game;

/** The player's health as the server has it (after it changed). */
public record ClientboundSetHealthPacket(float health) implements ClientGamePacket {
}
