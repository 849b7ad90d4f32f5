// Stand-in for Minecraft's RegistryAccess: only what this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

/** The registries one world or server sees, found by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new ImmutableRegistryAccess(List.of());

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registry) {
        return this.<E>lookup(registry).orElseThrow(() -> new IllegalStateException("Missing registry: " + registry));
    }

    Stream<Registry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        return registries().map(Registry::key);
    }

    /** The registries of the registry-of-registries {@code root}. */
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        // Only the registries present in root at call time are copied, so registries added to root
        // later are not found. Minecraft's version looks each key up in root on every call.
        return new ImmutableRegistryAccess(root.stream().map(r -> (Registry<?>) r).toList());
    }

    /** A fixed set of registries. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registry) {
            return Optional.ofNullable((Registry<E>) registries.get(registry));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return registries.values().stream();
        }
    }
}
