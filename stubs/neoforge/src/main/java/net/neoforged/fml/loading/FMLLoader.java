// Stand-in for NeoForge's FMLLoader: only what this mod calls.
package net.neoforged.fml.loading;

/** The running loader, holding the list of mod files it found. */
public final class FMLLoader {
    private static final FMLLoader CURRENT = new FMLLoader();

    private final LoadingModList loadingModList = new LoadingModList();

    private FMLLoader() {}

    public static FMLLoader getCurrent() {
        return CURRENT;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
