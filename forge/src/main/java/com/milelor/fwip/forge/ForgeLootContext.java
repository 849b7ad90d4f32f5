package com.milelor.fwip.forge;

import net.minecraft.core.HolderLookup;

import org.jspecify.annotations.Nullable;

/**
 * Holds the {@link HolderLookup.Provider} of the current loading context, so loot pools can be
 * built against the same registries.
 */
public final class ForgeLootContext {

    /**
     * Volatile so a provider set on one thread is visible to loot building on another. It is null
     * until set.
     */
    private static volatile HolderLookup.@Nullable Provider current;

    private ForgeLootContext() {
    }

    public static void set(HolderLookup.Provider provider) {
        current = provider;
    }

    static HolderLookup.@Nullable Provider current() {
        return current;
    }
}
