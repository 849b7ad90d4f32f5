// Stand-in for Fabric Loader's FabricLoader: only what this mod calls.
package net.fabricmc.loader.api;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The loader's view of the running game: its side, the loaded mods and its directories. A launcher fills the
 * state through the setters before any entrypoint runs.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> mods = new LinkedHashSet<>();
    /** Per entrypoint name, the declarations in mod order: {mod id, class or class::field}. */
    private final Map<String, List<String[]>> entrypoints = new HashMap<>();
    private final Map<String, Object> made = new HashMap<>();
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

    /** Records an entrypoint a mod's metadata declares under {@code key}: a class, or {@code class::field}. */
    public void addEntrypoint(String modId, String key, String value) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(new String[] {modId, value});
    }

    /** Every entrypoint declared under {@code key}, made (a class with its no-argument constructor, once). */
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (String[] declared : entrypoints.getOrDefault(key, List.of())) {
            out.add(new EntrypointContainer<>(type.cast(make(declared[1])), declared[0]));
        }
        return out;
    }

    private synchronized Object make(String value) {
        Object instance = made.get(value);
        if (instance != null) return instance;
        int sep = value.indexOf("::");
        try {
            Class<?> owner = Class.forName(sep < 0 ? value : value.substring(0, sep), true,
                    Thread.currentThread().getContextClassLoader());
            if (sep < 0) {
                instance = owner.getDeclaredConstructor().newInstance();
            } else {
                Field field = owner.getField(value.substring(sep + 2));
                instance = field.get(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make entrypoint " + value, e);
        }
        made.put(value, instance);
        return instance;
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
