/*
 * Adapts the HolderGetter.Provider handed to LootTableLoadEvent into a HolderLookup.Provider for
 * building extra loot pools. lookup passes through only the results that are full RegistryLookup
 * instances. listRegistryKeys merges the built-in registry keys with the datapack registry keys,
 * removes duplicates, and keeps only keys this provider can resolve. The datapack keys come from a
 * NeoForge hook found by reflection once at class load, or from vanilla's fixed world and
 * dimension lists when the hook is missing or fails.
 */
package com.milelor.fwip.neoforge;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;

import org.jspecify.annotations.Nullable;

/** The holder lookups reachable during {@code LootTableLoadEvent} — the vanilla registries plus the datapack
 * registries. */
final class LootRegistries implements HolderLookup.Provider {
    /** Looked up by name; falls back to the fixed registry lists when absent. */
    private static final @Nullable Method DATA_PACK_HOOK = dataPackHook();

    /**
     * Held for the lifetime of this wrapper, and every lookup is answered from it.
     */
    private final HolderGetter.Provider getters;

    LootRegistries(HolderGetter.Provider getters) {
        this.getters = getters;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        // A getter that is not a RegistryLookup is reported as absent rather than cast unsafely.
        return getters.lookup(key)
                .filter(HolderLookup.RegistryLookup.class::isInstance)
                .map(found -> (HolderLookup.RegistryLookup<T>) found);
    }

    @Override
    public Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        Stream<ResourceKey<? extends Registry<?>>> builtIn = BuiltInRegistries.REGISTRY.registryKeySet().stream()
                .map(key -> (ResourceKey<? extends Registry<?>>) key);
        // distinct removes keys present in both sources. The filter keeps listing consistent with
        // lookup, so every listed key resolves.
        return Stream.concat(builtIn, dataPackRegistries())
                .distinct()
                .filter(key -> lookup(key).isPresent());
    }

    @SuppressWarnings("unchecked")
    private static Stream<ResourceKey<? extends Registry<?>>> dataPackRegistries() {
        if (DATA_PACK_HOOK != null) {
            try {
                // Invoked with a null receiver because the hook is static. Its stream elements are
                // mapped to their registry keys.
                return ((Stream<RegistryDataLoader.RegistryData<?>>) DATA_PACK_HOOK.invoke(null))
                        .map(data -> (ResourceKey<? extends Registry<?>>) data.key());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall through to the fixed lists.
            }
        }
        // The fixed fallback covers the world and dimension registries declared by
        // RegistryDataLoader.
        return Stream.concat(RegistryDataLoader.WORLD_REGISTRIES.stream(), RegistryDataLoader.DIMENSION_REGISTRIES.stream())
                .map(data -> (ResourceKey<? extends Registry<?>>) data.key());
    }

    private static @Nullable Method dataPackHook() {
        // Names are tried in order, and the first public method found on DataPackRegistriesHooks
        // is used.
        for (String name : new String[] { "getWorldRegistriesWithDimensions", "getDataPackRegistriesWithDimensions" }) {
            try {
                return DataPackRegistriesHooks.class.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                // Try the next known name.
            }
        }
        // Null when neither name exists, which makes dataPackRegistries use the fixed lists.
        return null;
    }
}
