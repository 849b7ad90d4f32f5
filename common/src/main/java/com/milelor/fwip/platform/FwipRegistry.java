package com.milelor.fwip.platform;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/**
 * Loader-neutral deferred registration. Content is declared through {@link #register}; the
 * loader adapters bind the returned {@link RegistryEntry} values.
 */
public interface FwipRegistry {

    /**
     * Bound once to the loader module's implementation when the interface is initialized.
     */
    FwipRegistry INSTANCE = Services.load(FwipRegistry.class);

    /** Declares an entry; the returned entry is bound once the loader registers it. */
    <R, T extends R> RegistryEntry<R, T> register(
            ResourceKey<? extends Registry<R>> registryKey,
            Identifier id,
            Function<ResourceKey<R>, T> factory);

    /**
     * Both arguments are suppliers, so they can be resolved after the entity type entry is bound.
     */
    void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> entityType,
                            Supplier<AttributeSupplier.Builder> builder);
}
