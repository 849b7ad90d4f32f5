// Stand-in for NeoForge's LoadingModList: only what this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The mod files found while loading, by mod id; available before the mods are constructed. */
public final class LoadingModList {
    /** One mod file found by the loader. */
    public record ModFileInfo(String modId, Path file) {
    }

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    public static LoadingModList get() {
        return FMLLoader.getCurrent().getLoadingModList();
    }

    public synchronized void add(ModFileInfo file) {
        files.put(file.modId(), file);
    }

    public synchronized @Nullable ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public synchronized List<ModFileInfo> getModFiles() {
        return List.copyOf(files.values());
    }
}
