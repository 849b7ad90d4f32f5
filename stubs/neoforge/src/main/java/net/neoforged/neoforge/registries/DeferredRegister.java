// Stand-in for NeoForge's DeferredRegister: only what this mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Entries for one registry and namespace, created when the mod bus posts that registry's {@link RegisterEvent}.
 * Each returned supplier yields its value once it has been created.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<Identifier, Entry<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /**
     * Returns a plain Supplier, not the DeferredHolder NeoForge returns.
     */
    public synchronized <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        Entry<I> entry = new Entry<>(id, factory);
        if (entries.putIfAbsent(id, entry) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return entry;
    }

    /** Creates the entries when {@code bus} posts the RegisterEvent for this register's registry. */
    public synchronized void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("Register for " + registryKey + " is already attached to a bus");
        }
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private synchronized void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        for (Entry<? extends T> entry : entries.values()) {
            event.register(registryKey, entry.id, entry::create);
        }
    }

    private static final class Entry<I> implements Supplier<I> {
        private final Identifier id;
        private final Supplier<? extends I> factory;
        /**
         * Set to what the factory made when create runs, where NeoForge's holder looks its value
         * up in the registry; get works from that point on.
         */
        private volatile I value;

        Entry(Identifier id, Supplier<? extends I> factory) {
            this.id = id;
            this.factory = factory;
        }

        I create() {
            I created = factory.get();
            value = created;
            return created;
        }

        @Override
        public I get() {
            I current = value;
            if (current == null) {
                throw new IllegalStateException("Registry entry " + id + " is not registered yet");
            }
            return current;
        }
    }
}
