// Stand-in for Minecraft's ClientboundRemoveMobEffectPacket: an effect on the player ended, for its client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/** The effect is off the entity: the client's copy of the entity loses it. */
public record ClientboundRemoveMobEffectPacket(int entityId, Holder<MobEffect> effect) implements ClientGamePacket {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRemoveMobEffect(this);
    }
}
