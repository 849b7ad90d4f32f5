// Stand-in for NeoForge's ModList: only what this mod calls.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.jspecify.annotations.Nullable;

/** The mods that finished loading; absent ({@link #get()} null) until the loader has built it. */
public final class ModList {
    private static volatile @Nullable ModList current;

    private final Set<String> modIds;
    private final Map<Path, ModFileScanData> scans = new LinkedHashMap<>();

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

    /** The scan data of every mod file (one per file, however many mods it holds). */
    public synchronized List<ModFileScanData> getAllScanData() {
        for (LoadingModList.ModFileInfo file : LoadingModList.get().getModFiles()) {
            if (file.file() != null) scans.computeIfAbsent(file.file(), ModFileScanData::new);
        }
        return new ArrayList<>(scans.values());
    }
}
