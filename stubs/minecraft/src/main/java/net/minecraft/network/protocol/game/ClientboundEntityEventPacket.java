// Stand-in for Minecraft's ClientboundEntityEventPacket: only what the launcher's client needs of it.
package net.minecraft.network.protocol.game;

/** Something happened to an entity: the client's copy of it handles the event's id. */
public record ClientboundEntityEventPacket(int entityId, byte eventId) implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityEvent(this);
    }
}
