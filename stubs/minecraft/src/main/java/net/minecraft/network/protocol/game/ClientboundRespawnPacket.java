// Stand-in for Minecraft's ClientboundRespawnPacket: the launcher's server sends it when the player changes level.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The player was moved to another level: the client takes a new level of that dimension, with a new player in it. */
public record ClientboundRespawnPacket(ResourceKey<Level> dimension, DimensionType dimensionType)
        implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
