// Stand-in for NeoForge's ModContainer: only what this mod calls.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** One loaded mod, with the extension points it registered (such as its config screen factory). */
public class ModContainer {
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(point::cast);
    }
}
