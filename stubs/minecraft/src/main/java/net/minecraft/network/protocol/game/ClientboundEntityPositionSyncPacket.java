// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: what the launcher's server sends a tracking client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;

/** Where an entity the client shows now is, and how it faces. */
public record ClientboundEntityPositionSyncPacket(int id, PositionMoveRotation values, boolean onGround)
        implements ClientGamePacket {
    public static ClientboundEntityPositionSyncPacket of(Entity entity) {
        return new ClientboundEntityPositionSyncPacket(entity.getId(), PositionMoveRotation.of(entity), entity.onGround());
    }
}
