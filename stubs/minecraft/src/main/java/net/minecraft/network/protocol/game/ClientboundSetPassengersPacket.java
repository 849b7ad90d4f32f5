// Stand-in for Minecraft's ClientboundSetPassengersPacket: who rides an entity, for the clients that see it.
package net.minecraft.network.protocol.game;

import java.util.List;

/** The entities riding the vehicle now: the client's copies mount it (and those no longer listed get off). */
public record ClientboundSetPassengersPacket(int vehicle, List<Integer> passengers) implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEntityPassengersPacket(this);
    }
}
