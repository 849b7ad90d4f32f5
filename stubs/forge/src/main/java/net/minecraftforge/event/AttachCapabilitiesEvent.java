// Stand-in for Forge's AttachCapabilitiesEvent: only what this mod calls.
package net.minecraftforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.extensions.IForgeEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Capability providers being attached to a new object, by key. */
public abstract class AttachCapabilitiesEvent<T> {
    private final T object;
    private final Map<Identifier, ICapabilityProvider> capabilities = new LinkedHashMap<>();

    protected AttachCapabilitiesEvent(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public void addCapability(Identifier key, ICapabilityProvider provider) {
        if (capabilities.putIfAbsent(key, provider) != null) {
            throw new IllegalStateException("Duplicate capability key " + key);
        }
    }

    public Map<Identifier, ICapabilityProvider> getCapabilities() {
        return Collections.unmodifiableMap(capabilities);
    }

    /** Capabilities for a new entity. */
    public static final class Entities extends AttachCapabilitiesEvent<Entity> {
        public static final EventBus<Entities> BUS = EventBus.create(Entities.class);

        static {
            // Entities gather their capability providers through this event.
            IForgeEntity.Capabilities.gatherer = entity -> {
                // Forge posts this event from its own capability gathering; this stub posts it
                // only through the gatherer it installs when this class is first loaded.
                Entities event = new Entities(entity);
                BUS.post(event);
                return event.getCapabilities();
            };
        }

        public Entities(Entity entity) {
            super(entity);
        }
    }
}
