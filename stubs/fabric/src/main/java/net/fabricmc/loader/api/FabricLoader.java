// Stand-in for Fabric Loader's FabricLoader: only what this mod calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;

/**
 * The loader's view of the running game: its side, the loaded mods and its directories. A launcher fills the
 * state through the setters before any entrypoint runs.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> mods = new LinkedHashSet<>();
    private EnvType environmentType = EnvType.SERVER;
    private Path gameDir = Path.of("").toAbsolutePath();
    private boolean developmentEnvironment;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public void setEnvironmentType(EnvType environmentType) {
        this.environmentType = environmentType;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    /** Records a mod as loaded. */
    public void addMod(String id) {
        mods.add(id);
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The config directory lives in the game directory. */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public boolean isDevelopmentEnvironment() {
        return developmentEnvironment;
    }

    public void setDevelopmentEnvironment(boolean developmentEnvironment) {
        this.developmentEnvironment = developmentEnvironment;
    }
}
