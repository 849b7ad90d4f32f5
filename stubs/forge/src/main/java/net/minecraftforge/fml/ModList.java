// Stand-in for Forge's ModList: only what this mod calls.
package net.minecraftforge.fml;

import java.util.Set;

/** The ids of the loaded mods; set by the loader. */
public final class ModList {
    private static volatile Set<String> modIds = Set.of();

    private ModList() {}

    public static boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public static void set(Set<String> loaded) {
        modIds = Set.copyOf(loaded);
    }
}
