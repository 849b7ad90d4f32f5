// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: what the launcher's server sends a client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The server set an entity's motion (a hit's knockback, a push): the client's copy moves on with it. */
public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements ClientGamePacket {
    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }
}
