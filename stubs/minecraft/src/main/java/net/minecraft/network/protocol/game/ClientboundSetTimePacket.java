// Stand-in for Minecraft's ClientboundSetTimePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** The game time, and the time of each named clock. */
public record ClientboundSetTimePacket(long gameTime, Map<Identifier, Long> clocks) implements ClientGamePacket {
}
