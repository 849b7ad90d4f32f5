// Stand-in launcher, shared by the three loaders: the packs the game reads, one per class path entry.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A resource manager over {@code data/} (server) or {@code assets/} (client) of every directory and jar on the
 * game's class path: {@code <root>/<namespace>/<path>} is the file {@code namespace:path}; each entry is a pack.
 */
public final class ClassPathPacks implements ResourceManager {
    private final Map<Identifier, List<Resource>> files = new LinkedHashMap<>();

    public ClassPathPacks(String root, ClassLoader loader) {
        if (!(loader instanceof URLClassLoader urls)) return;
        for (URL url : urls.getURLs()) {
            Path path;
            try {
                path = Path.of(url.toURI());
            } catch (URISyntaxException | IllegalArgumentException e) {
                continue;
            }
            String pack = path.getFileName() == null ? path.toString() : path.getFileName().toString();
            if (Files.isDirectory(path)) {
                scanDirectory(pack, path, root);
            } else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
                scanJar(pack, path, root);
            }
        }
    }

    private void scanDirectory(String pack, Path base, String root) {
        Path top = base.resolve(root);
        if (!Files.isDirectory(top)) return;
        try (Stream<Path> walk = Files.walk(top)) {
            walk.filter(Files::isRegularFile).forEach(file -> {
                String relative = top.relativize(file).toString().replace('\\', '/');
                add(pack, relative, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            throw new IllegalStateException("Could not list " + top, e);
        }
    }

    private void scanJar(String pack, Path jar, String root) {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (Enumeration<JarEntry> en = file.entries(); en.hasMoreElements(); ) {
                JarEntry entry = en.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(root + "/")) continue;
                String name = entry.getName();
                add(pack, name.substring(root.length() + 1), () -> {
                    JarFile open = new JarFile(jar.toFile());
                    InputStream in = open.getInputStream(open.getJarEntry(name));
                    return new java.io.FilterInputStream(in) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            open.close();
                        }
                    };
                });
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + jar, e);
        }
    }

    private void add(String pack, String relative, Resource.IoSupplier supplier) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        Identifier id = Identifier.tryParse(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id == null) return;
        files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, supplier));
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return List.copyOf(files.getOrDefault(id, List.of()));
    }

    @Override
    public Set<Identifier> listAll() {
        return new TreeSet<>(files.keySet());
    }
}
