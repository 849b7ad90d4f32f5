// Stand-in for Forge's IForgeEntity: only what this mod calls. Forge patches Minecraft with it, so it ships with the Minecraft stand-in.
package net.minecraftforge.common.extensions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

/**
 * What Forge adds to Minecraft's Entity: capabilities. Entity holds the providers; they are gathered on
 * first use through {@link Capabilities#gatherer}, which the Forge stand-in points at its
 * AttachCapabilitiesEvent.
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
        /** Gathers an entity's providers by key; none until the Forge stand-in sets it. */
        public static Function<Entity, Map<Identifier, ICapabilityProvider>> gatherer = entity -> Map.of();

        private Map<Identifier, ICapabilityProvider> providers;
        boolean valid = true;

        /** The providers by the key they were attached under, gathered on first use. */
        public Map<Identifier, ICapabilityProvider> providers(Entity entity) {
            if (providers == null) {
                providers = new LinkedHashMap<>(gatherer.apply(entity));
            }
            return providers;
        }
    }
}
