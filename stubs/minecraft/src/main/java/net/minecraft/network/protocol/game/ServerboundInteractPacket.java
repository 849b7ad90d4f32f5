// Stand-in for Minecraft's ServerboundInteractPacket: what the client's attack and use keys send at an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The client hit the entity (attack) or right-clicked it with the hand, at the location on it. */
public record ServerboundInteractPacket(int entityId, boolean attack, InteractionHand hand, Vec3 location,
        boolean usingSecondaryAction) implements ServerGamePacket {
    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity.getId(), true, InteractionHand.MAIN_HAND, Vec3.ZERO,
                usingSecondaryAction);
    }

    public static ServerboundInteractPacket createInteractionPacket(Entity entity, boolean usingSecondaryAction,
            InteractionHand hand, Vec3 location) {
        return new ServerboundInteractPacket(entity.getId(), false, hand, location, usingSecondaryAction);
    }
}
