// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect on the player, for its client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.effect.MobEffectInstance;

/** An effect began on the entity, or changed: the client's copy of the entity has it as it now is. */
public record ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) implements ClientGamePacket {
    /** The packet carries the effect as it is when sent, not the server's live instance. */
    public ClientboundUpdateMobEffectPacket {
        effect = new MobEffectInstance(effect);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateMobEffect(this);
    }
}
