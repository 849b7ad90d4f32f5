// Stand-in for Forge's ModList: only what this mod calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.ModFileScanData;

/** The ids of the loaded mods; set by the loader. */
public final class ModList {
    private static volatile Set<String> modIds = Set.of();
    private static final Map<Path, ModFileScanData> SCANS = new LinkedHashMap<>();

    private ModList() {}

    public static boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public static void set(Set<String> loaded) {
        modIds = Set.copyOf(loaded);
    }

    /** The scan data of every mod file (one per file, however many mods it holds). */
    public static synchronized List<ModFileScanData> getAllScanData() {
        for (LoadingModList.ModFileInfo file : LoadingModList.get().getModFiles()) {
            if (file.file() != null) SCANS.computeIfAbsent(file.file(), ModFileScanData::new);
        }
        return new ArrayList<>(SCANS.values());
    }
}
