// Stand-in for Minecraft's ClientboundAddEntityPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;

/** An entity the client should start showing. */
public class ClientboundAddEntityPacket implements ClientGamePacket {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Takes no rotation, head yaw, velocity or data argument, unlike Minecraft's constructor,
     * which takes all of these.
     */
    public ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
