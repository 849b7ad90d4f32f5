/*
 * Routes registrations from shared code into NeoForge deferred registers, creating one register
 * for each registry and namespace pair. Each register call returns a RegistryEntry at once, but
 * the entry is bound to its value only when NeoForge runs the supplier during registration.
 * attachTo must be called exactly once with the mod bus. It attaches every register collected so
 * far, and registerFor attaches any register created later straight away, with a warning. Entity
 * attributes queued through registerAttributes are handed to NeoForge by a listener that attachTo
 * installs.
 */
package com.milelor.fwip.neoforge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * NeoForge {@link FwipRegistry}. Every registration lands on one
 * {@link DeferredRegister} per (registry, namespace); {@link #attachTo} attaches them
 * to the mod bus.
 */
public final class NeoForgeFwipRegistry implements FwipRegistry {
    /**
     * Records compare by value, so repeated lookups for the same registry and namespace reach the
     * same register.
     */
    private record RegisterKey(ResourceKey<? extends Registry<?>> registry, String namespace) {}

    /**
     * All registers created so far, by (registry, namespace), in creation order.
     * Guarded by the class lock.
     */
    private static final Map<RegisterKey, DeferredRegister<?>> REGISTERS = new LinkedHashMap<>();
    /**
     * Stays null until attachTo runs. registerFor checks this value to decide whether a newly
     * created register must be attached at once.
     */
    private static @Nullable IEventBus modBus;

    @Override
    public <R, T extends R> RegistryEntry<R, T> register(
            ResourceKey<? extends Registry<R>> registry,
            Identifier id,
            Function<ResourceKey<R>, T> factory) {
        // The key is built first so the entry and the factory share it before any value exists.
        ResourceKey<R> key = ResourceKey.create(registry, id);
        RegistryEntry<R, T> entry = new RegistryEntry<>(registry, key);
        DeferredRegister<R> deferred = registerFor(registry, id.getNamespace());
        // Deferred: for example, id fwip:widget is queued under path "widget" in the fwip
        // register. The factory runs and the entry is bound only when NeoForge registers that
        // register.
        deferred.register(id.getPath(), () -> {
            T value = factory.apply(key);
            entry.bind(value);
            return value;
        });
        return entry;
    }

    private static synchronized <R> DeferredRegister<R> registerFor(
            ResourceKey<? extends Registry<R>> registry, String namespace) {
        RegisterKey key = new RegisterKey(registry, namespace);
        DeferredRegister<?> existing = REGISTERS.get(key);
        if (existing != null) {
            // This cast holds because the map key includes the registry key, which is typed by R.
            return (DeferredRegister<R>) existing;
        }
        DeferredRegister<R> created = DeferredRegister.create(registry, namespace);
        REGISTERS.put(key, created);
        // A register created after attachTo would otherwise never reach the bus, and its entries
        // would never be registered.
        if (modBus != null) {
            // Created after the mod bus attach: attach it right away.
            Fwip.LOGGER.warn("Fwip: late registration into {} ({}) after the mod bus attach",
                    registry.identifier(), namespace);
            created.register(modBus);
        }
        return created;
    }

    /**
     * Attaches every collected register to the mod bus and supplies the queued entity
     * attributes on attribute creation. May only be called once.
     */
    public static synchronized void attachTo(IEventBus bus) {
        // This guard stops a second bus, or a repeat call, from registering every deferred
        // register again.
        if (modBus != null) {
            throw new IllegalStateException("Fwip registries already attached to a mod bus");
        }
        modBus = bus;
        for (DeferredRegister<?> register : REGISTERS.values()) {
            register.register(bus);
        }
        // The suppliers are read only when the event fires, so every attribute queued before that
        // point is included, and each builder is built fresh.
        bus.addListener((EntityAttributeCreationEvent e) -> {
            for (PendingAttributes a : ATTRIBUTES) {
                e.put(a.type.get(), a.attributes.get().build());
            }
        });
        Fwip.LOGGER.debug("Fwip: {} deferred registers attached to the NeoForge mod bus", REGISTERS.size());
    }

    private record PendingAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                     Supplier<AttributeSupplier.Builder> attributes) {
    }

    private static final List<PendingAttributes> ATTRIBUTES = new ArrayList<>();

    @Override
    public synchronized void registerAttributes(
            Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> attributes) {
        // Nothing is resolved here. Both suppliers are called only inside the attribute creation
        // listener that attachTo installs.
        ATTRIBUTES.add(new PendingAttributes(type, attributes));
    }
}
