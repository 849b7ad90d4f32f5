package com.milelor.fwip.forge.mixin;

import com.milelor.fwip.forge.ForgeLootContext;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.ReloadableServerRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Captures the tag-aware {@link HolderLookup.Provider} at reload and hands it to
 * {@link ForgeLootContext}, leaving the variable unchanged.
 */
@Mixin(ReloadableServerRegistries.class)
abstract class ReloadableServerRegistriesMixin {

    /**
     * STORE with ordinal 0 targets the first HolderLookup.Provider local assigned in reload.
     * Returning the same value makes this a capture only.
     */
    @ModifyVariable(method = "reload", at = @At("STORE"), ordinal = 0,
            require = 1)
    private static HolderLookup.Provider fwip$captureLootContext(
            HolderLookup.Provider loadingContextWithTags) {
        // Each reload replaces the provider stored earlier.
        ForgeLootContext.set(loadingContextWithTags);
        return loadingContextWithTags;
    }
}
