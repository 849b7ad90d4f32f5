// Stand-in for Minecraft's ClientboundUpdateAttributesPacket: what the launcher's server sends a tracking client.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** An entity's attributes as the server's entity holds them: a copy of each instance, its base and modifiers. */
public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeInstance> values) implements ClientGamePacket {
    public static ClientboundUpdateAttributesPacket of(int entityId, Collection<AttributeInstance> instances) {
        return new ClientboundUpdateAttributesPacket(entityId, instances.stream().map(i -> {
            AttributeInstance copy = new AttributeInstance(i.getAttribute());
            copy.replaceFrom(i);
            return copy;
        }).toList());
    }
}
