// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket: what the server now lets the client's player do.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Abilities;

/** The player's abilities as the server has them (when they change, and for the client's new player in another level). */
public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean isFlying, boolean canFly,
                                               boolean canInstabuild) implements ClientGamePacket {
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.invulnerable, abilities.flying, abilities.mayfly, abilities.instabuild);
    }
}
