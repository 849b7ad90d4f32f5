// Stand-in for Minecraft's ClientboundCooldownPacket: a cooldown that started (or, with 0 ticks, ended).
package net.minecraft.network.protocol.game;

import net.minecraft.resources.Identifier;

/** The cooldown group's cooldown started for that many ticks; 0 when it ended. */
public record ClientboundCooldownPacket(Identifier cooldownGroup, int duration) implements ClientGamePacket {
}
