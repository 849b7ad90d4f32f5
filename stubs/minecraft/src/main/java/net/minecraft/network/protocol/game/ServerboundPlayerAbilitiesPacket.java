// Stand-in for Minecraft's ServerboundPlayerAbilitiesPacket: whether the client's player now flies.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Abilities;

/** The client's player started or stopped flying. */
public record ServerboundPlayerAbilitiesPacket(boolean isFlying) implements ServerGamePacket {
    public ServerboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.flying);
    }
}
