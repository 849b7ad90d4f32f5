// Stand-in for Minecraft's ServerboundPlayerInputPacket: the movement keys the client holds (sneak among them).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Input;

/** The keys the client's player now holds. */
public record ServerboundPlayerInputPacket(Input input) implements ServerGamePacket {
}
