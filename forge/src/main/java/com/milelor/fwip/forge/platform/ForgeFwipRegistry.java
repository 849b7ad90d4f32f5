package com.milelor.fwip.forge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge registry backend. {@link #register} only records a factory; the values are
 * created and registered when Forge fires the {@link RegisterEvent} for their registry,
 * in registration order. All data component types are created when the first
 * {@link RegisterEvent} arrives. Registering after that point is an error.
 */
public final class ForgeFwipRegistry implements FwipRegistry {

    private static final List<Pending<?, ?>> PENDING = new ArrayList<>();
    private static boolean eventsStarted;

    private record Pending<R, T extends R>(
            ResourceKey<? extends Registry<R>> registry,
            ResourceKey<R> key,
            RegistryEntry<R, T> entry,
            Function<ResourceKey<R>, T> factory
    ) {
        T create() {
            // Data component types are created on the first event, before their own registry's
            // event. This returns that same instance instead of building a second one.
            if (entry.isBound()) {
                return entry.get(); // already created, reuse it
            }
            T value = factory.apply(key);
            entry.bind(value);
            return value;
        }

        void register(RegisterEvent event) {
            // Creation is deferred to Forge's supplier, so each value is built only when its
            // registry accepts it.
            event.register(registry, key.identifier(), this::create);
        }
    }

    @Override
    public <R, T extends R> RegistryEntry<R, T> register(
            ResourceKey<? extends Registry<R>> registry,
            Identifier id,
            Function<ResourceKey<R>, T> factory
    ) {
        ResourceKey<R> key = ResourceKey.create(registry, id);
        RegistryEntry<R, T> entry = new RegistryEntry<>(registry, key);
        synchronized (PENDING) {
            // The flag is read under the PENDING lock, the same lock onRegister sets it under, so
            // no entry can be added after the snapshot is taken.
            if (eventsStarted) {
                throw new IllegalStateException("Fwip: " + key + " registered after Forge's"
                        + " registration phase began; every FwipRegistry.register call must"
                        + " happen during Fwip.init()");
            }
            PENDING.add(new Pending<>(registry, key, entry, factory));
        }
        return entry;
    }

    /**
     * Handles each {@link RegisterEvent}: on the first one, eagerly creates every
     * recorded data component type; then registers each recorded entry whose registry
     * matches the event's.
     */
    public static void onRegister(RegisterEvent event) {
        // Snapshot under the lock: calls racing registration get the clean
        // "registered after registration phase" error from register(), not a
        // ConcurrentModificationException from this loop.
        List<Pending<?, ?>> pending;
        synchronized (PENDING) {
            if (!eventsStarted) {
                eventsStarted = true;
                for (Pending<?, ?> p : PENDING) {
                    // Runs on the first RegisterEvent whatever its registry, so component types
                    // exist before any other registry's factories run.
                    if (p.registry.equals(Registries.DATA_COMPONENT_TYPE)) {
                        p.create();
                    }
                }
            }
            // Copied under the lock so registering can iterate outside it.
            pending = List.copyOf(PENDING);
        }
        int count = 0;
        for (Pending<?, ?> p : pending) {
            // Each event is for one registry, so entries for other registries wait for their own
            // event.
            if (p.registry.equals(event.getRegistryKey())) {
                p.register(event);
                count++;
            }
        }
        if (count > 0) {
            Fwip.LOGGER.debug("Fwip registered {} entries into {}", count, event.getRegistryKey().identifier());
        }
    }

    /**
     * Entity default attributes, recorded in their own pending list and drained by
     * {@link #onAttributeCreation} in registration order.
     */
    private record PendingAttributes(
            Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> attributes
    ) {
    }

    private static final List<PendingAttributes> ATTRIBUTES = new ArrayList<>();

    @Override
    public void registerAttributes(
            Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> attributes
    ) {
        // Attributes share the PENDING lock and flag, so they close at the same moment as registry
        // entries.
        synchronized (PENDING) {
            if (eventsStarted) {
                throw new IllegalStateException("Fwip: entity attributes registered after"
                        + " Forge's registration phase began; register them during Fwip.init()");
            }
            ATTRIBUTES.add(new PendingAttributes(type, attributes));
        }
    }

    /** Puts every recorded default attribute set into the event, in registration order. */
    public static void onAttributeCreation(EntityAttributeCreationEvent event) {
        List<PendingAttributes> pending;
        synchronized (PENDING) {
            pending = List.copyOf(ATTRIBUTES);
        }
        for (PendingAttributes a : pending) {
            // Both suppliers are resolved only now, after the entity types have been registered.
            event.put(a.type().get(), a.attributes().get().build());
        }
        if (!pending.isEmpty()) {
            Fwip.LOGGER.debug("Fwip registered default attributes for {} entity types", pending.size());
        }
    }

    /** Startup invariant: every recorded entry was bound through a {@link RegisterEvent}. */
    public static void verifyAllBound() {
        List<String> unbound = new ArrayList<>();
        synchronized (PENDING) {
            for (Pending<?, ?> p : PENDING) {
                // Any entry still unbound had no matching RegisterEvent, so its RegistryEntry
                // would fail on get.
                if (!p.entry.isBound()) {
                    unbound.add(p.key.toString());
                }
            }
        }
        if (!unbound.isEmpty()) {
            throw new IllegalStateException("Fwip: registry entries were never registered"
                    + " by Forge: " + unbound);
        }
    }
}
