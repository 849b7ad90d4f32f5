// Stand-in launcher for Forge: reads each mods.toml and its jar's MixinConfigs, applies them, finds the @Mod classes.
package standin.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.LoadingModList;

import standin.launch.boot.Launch;
import standin.launch.boot.ModFiles;

/**
 * {@code standin.launch.boot.Launch standin.forge.ForgeLaunch [--client] [--ticks N] [--mods ID,...]}: FML's part on
 * Forge. Every {@code META-INF/mods.toml} on the class path marks a mod file (and so does each compat mod
 * {@code --mods} names, from its stand-in's toml in stubs/mods): its mod ids are loaded, the mixin configs its
 * manifest names ({@code MixinConfigs}) applied with the Forge stand-in's own, and its classes read (as bytes) for
 * {@code @Mod}. This class touches no game class, so that the mixins are in place before any loads.
 */
public final class ForgeLaunch {
    static final String MODS_TOML = "META-INF/mods.toml";
    static final String STAND_IN_MIXINS = "forge-stand-in.mixins.json";
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    private ForgeLaunch() {}

    public static void main(String[] args) throws Exception {
        boolean client = List.of(args).contains("--client");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModFiles.ModFile> files = ModFiles.readModFiles(loader, MODS_TOML, MOD_ANNOTATION);
        files.addAll(ModFiles.hostModFiles(loader, Launch.requestedMods(args), files, "mods.toml", MOD_ANNOTATION));
        List<String> configs = new ArrayList<>();
        if (Thread.currentThread().getContextClassLoader().getResource(STAND_IN_MIXINS) != null) {
            configs.add(STAND_IN_MIXINS);
        }
        for (ModFiles.ModFile file : files) configs.addAll(file.mixins());
        // The loading mod list is complete before the mixin configs are read (their plugins may ask it).
        for (ModFiles.ModFile file : files) {
            for (String id : file.modIds()) LoadingModList.get().add(new LoadingModList.ModFileInfo(id, file.root()));
        }
        Launch.addMixinConfigs(configs);
        Launch.finishMixins(client);
        ForgeGame.start(files, client, args);
    }
}
