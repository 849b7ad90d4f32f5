// Stand-in for Minecraft's ClientGamePacketListener: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/** The client side in the play phase. */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    /** Receives any play packet not handled through its own method. */
    void handlePacket(ClientGamePacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleSetActionBarText(ClientboundSetActionBarTextPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);
}
