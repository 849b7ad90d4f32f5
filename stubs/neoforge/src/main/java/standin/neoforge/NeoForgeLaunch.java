// Stand-in launcher for NeoForge: reads each neoforge.mods.toml, applies its [[mixins]], finds the @Mod classes.
package standin.neoforge;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.LoadingModList;

import standin.launch.boot.Launch;
import standin.launch.boot.ModFiles;

/**
 * {@code standin.launch.boot.Launch standin.neoforge.NeoForgeLaunch [--client] [--ticks N] [--mods ID,...]}: FML's
 * part. Every {@code META-INF/neoforge.mods.toml} on the class path marks a mod file (and so does each compat mod
 * {@code --mods} names, from its stand-in's toml in stubs/mods): its mod ids are loaded, its
 * {@code [[mixins]]} configs applied with the NeoForge stand-in's own (its patches of Minecraft), and its
 * classes read (as bytes, not loaded) for {@code @Mod}. This class touches no game class, so that the mixins
 * are in place before any loads.
 */
public final class NeoForgeLaunch {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    static final String STAND_IN_MIXINS = "neoforge-stand-in.mixins.json";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private NeoForgeLaunch() {}

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModFiles.ModFile> files = ModFiles.readModFiles(loader, MODS_TOML, MOD_ANNOTATION);
        files.addAll(ModFiles.hostModFiles(loader, Launch.requestedMods(args), files, "neoforge.mods.toml",
                MOD_ANNOTATION));
        List<String> configs = new ArrayList<>();
        configs.add(STAND_IN_MIXINS);
        for (ModFiles.ModFile file : files) configs.addAll(file.mixins());
        // The loading mod list is complete before the mixin configs are read (their plugins may ask it).
        for (ModFiles.ModFile file : files) {
            for (String id : file.modIds()) LoadingModList.get().add(new LoadingModList.ModFileInfo(id, file.root()));
        }
        Launch.addMixinConfigs(configs);
        Launch.finishMixins(client);
        NeoForgeGame.start(files, client, args);
    }
}
