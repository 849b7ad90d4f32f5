// Stand-in for NeoForge's ModList: only what this mod calls.
package net.neoforged.fml;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The mods that finished loading; absent ({@link #get()} null) until the loader has built it. */
public final class ModList {
    private static volatile @Nullable ModList current;

    private final Set<String> modIds;

    public ModList(Set<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static @Nullable ModList get() {
        return current;
    }

    public static void set(ModList modList) {
        current = modList;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
