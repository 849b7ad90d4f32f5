// Stand-in for Minecraft's ClientboundSetEntityDataPacket: what the launcher's server sends a tracking client.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;

/** Synced values of an entity the client shows: the values themselves, as the server's entity holds them. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements ClientGamePacket {
}
