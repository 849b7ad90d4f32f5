// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/** Entities the client should forget. */
public class ClientboundRemoveEntitiesPacket implements ClientGamePacket {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.entityIds = new IntArrayList(ids);
    }

    public IntList entityIds() {
        return entityIds;
    }
}
