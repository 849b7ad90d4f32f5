package com.milelor.fwip.mixin;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Intercepts {@code MappedRegistry.register} and forces the lifecycle of entries in the
 * {@code fwip} namespace to {@link Lifecycle#stable()}. With the system property
 * {@code fwip.dev.stableRegistries} set, every registered entry is forced to stable.
 */
@Mixin(MappedRegistry.class)
public abstract class MappedRegistryLifecycleMixin {
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    @Unique
    private static final boolean fwip$DEV_ALL_STABLE = Boolean.getBoolean("fwip.dev.stableRegistries");

    /**
     * Replaces the info argument before register runs. require = 1 makes loading fail if the
     * target is not found.
     */
    @ModifyVariable(method = "register", at = @At("HEAD"), argsOnly = true, require = 1)
    private RegistrationInfo fwip$stableLifecycle(RegistrationInfo info, ResourceKey<?> key) {
        // Entries already stable pass through untouched, with no new RegistrationInfo.
        if (info.lifecycle() == Lifecycle.stable()) return info;
        if (!fwip$DEV_ALL_STABLE && !"fwip".equals(key.identifier().getNamespace())) return info;
        // Only the lifecycle changes; the known-pack info is kept.
        return new RegistrationInfo(info.knownPackInfo(), Lifecycle.stable());
    }
}
