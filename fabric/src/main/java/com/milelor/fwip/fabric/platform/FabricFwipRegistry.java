/*
 * Registers values into vanilla built-in registries and default entity attributes. register finds
 * the target registry in the root registry by identifier. It then builds the value with its final
 * key, registers it, and binds it into the returned RegistryEntry. A registry not listed in the
 * root registry is refused before the factory runs.
 */
package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Fabric {@link FwipRegistry} — registration into built-in registries is a plain
 * {@link Registry#register}; data-driven registries are rejected. */
public final class FabricFwipRegistry implements FwipRegistry {
    @Override
    public <R, T extends R> RegistryEntry<R, T> register(ResourceKey<? extends Registry<R>> registry,
                                                         Identifier id,
                                                         Function<ResourceKey<R>, T> factory) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(id, "id");
        // only built-in registries are listed in the root registry
        Registry<R> target = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        // A data-pack registry key, such as the biome registry, finds nothing here and fails at
        // this point.
        if (target == null) {
            throw new IllegalArgumentException("Fwip: " + registry.identifier()
                    + " is not a built-in registry (data-driven registries are filled from data packs, not code)");
        }
        ResourceKey<R> key = ResourceKey.create(registry, id);
        RegistryEntry<R, T> entry = new RegistryEntry<>(registry, key);
        // The factory receives the final key; a null result fails before anything is registered.
        T value = Objects.requireNonNull(factory.apply(key), () -> "Fwip: factory for " + key + " returned null");
        Registry.register(target, key, value);
        // Binding comes after a successful register, so a failed register leaves the entry
        // unbound.
        entry.bind(value);
        return entry;
    }

    @Override
    public void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                   Supplier<AttributeSupplier.Builder> attributes) {
        // Both suppliers are resolved now, so the entity type must already be registered.
        FabricDefaultAttributeRegistry.register(type.get(), attributes.get());
    }
}
