package com.milelor.fwip.platform;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Deferred registry reference with lazy binding; {@link #get()} throws until the loader
 * adapter has bound a value.
 */
public final class RegistryEntry<R, T extends R> implements Supplier<T> {

    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;
    /**
     * volatile, so a value bound on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile T value;

    public RegistryEntry(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    /** Binds the value; binding a different value twice throws. */
    public void bind(T value) {
        // This is an identity check: binding the same instance again passes and rebinds it to
        // itself.
        if (this.value != null && this.value != value) {
            throw new IllegalStateException("Fwip registry entry " + key + " bound twice");
        }
        // Null is rejected because a null value would read as unbound.
        this.value = Objects.requireNonNull(value);
    }

    public boolean isBound() {
        return value != null;
    }

    @Override
    public T get() {
        // The volatile field is read once, so the null check and the return see the same value.
        T v = value;
        if (v == null) {
            throw new IllegalStateException(
                    "Fwip registry entry " + key + " used before registration");
        }
        return v;
    }

    public ResourceKey<R> key() {
        return key;
    }

    public Identifier id() {
        return key.identifier();
    }

    /** Resolves a {@link Holder} for this entry through the live built-in registry. */
    @SuppressWarnings("unchecked")
    public Holder<R> holder() {
        // The registry is looked up by its key's identifier at call time. This throws for an
        // unknown registry, and getOrThrow throws if the entry is not registered.
        Registry<R> registry = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
        if (registry == null) {
            throw new IllegalStateException("Fwip: unknown registry " + registryKey);
        }
        return registry.getOrThrow(key);
    }
}
