// Stand-in for Forge's FMLModContainer: only what this mod calls.
package net.minecraftforge.fml.javafmlmod;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** One loaded Java mod, with the extension points it registered (such as its config screen factory). */
public class FMLModContainer {
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(Supplier::get).map(point::cast);
    }
}
