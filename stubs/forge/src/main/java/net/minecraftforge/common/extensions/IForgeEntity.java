// Stand-in for Forge's IForgeEntity: only what this mod calls.
package net.minecraftforge.common.extensions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * What Forge adds to Minecraft's Entity: capabilities. The stand-in's mixin {@code EntityCapabilitiesMixin}
 * gives Entity this interface and the holder the providers live in; they are gathered through
 * {@link AttachCapabilitiesEvent.Entities} on first use.
 */
public interface IForgeEntity {
    /** The entity's providers and whether they are valid; the one member the entity itself supplies. */
    Capabilities forge$capabilities();

    default <T> LazyOptional<T> getCapability(Capability<T> cap) {
        Capabilities caps = forge$capabilities();
        if (!caps.valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : caps.providers((Entity) this).values()) {
            LazyOptional<T> found = provider.getCapability(cap, null);
            if (found.resolve().isPresent()) {
                return found;
            }
        }
        return LazyOptional.empty();
    }

    /** Makes the capabilities reachable again after {@link #invalidateCaps}. */
    default void reviveCaps() {
        forge$capabilities().valid = true;
    }

    /** Makes the capabilities unreachable, as for a removed entity. */
    default void invalidateCaps() {
        forge$capabilities().valid = false;
    }

    /** One entity's capability providers, gathered once. */
    final class Capabilities {
        private Map<?, ICapabilityProvider> providers;
        boolean valid = true;

        Map<?, ICapabilityProvider> providers(Entity entity) {
            if (providers == null) {
                AttachCapabilitiesEvent.Entities event = new AttachCapabilitiesEvent.Entities(entity);
                AttachCapabilitiesEvent.Entities.BUS.post(event);
                providers = new LinkedHashMap<>(event.getCapabilities());
            }
            return providers;
        }
    }
}
