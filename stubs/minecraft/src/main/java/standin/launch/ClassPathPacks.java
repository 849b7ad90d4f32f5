// Stand-in launcher, shared by the three loaders: the packs the game reads, one per class path entry.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.server.packs.resources.MultiPackResourceManager;

/**
 * A resource manager over {@code data/} (server) or {@code assets/} (client) of every directory and jar on the
 * game's class path: {@code <root>/<namespace>/<path>} is the file {@code namespace:path}; each entry is a pack.
 */
public final class ClassPathPacks extends MultiPackResourceManager {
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
                addFolder(pack, path.resolve(root));
            } else if (Files.isRegularFile(path) && path.toString().endsWith(".jar")) {
                scanJar(pack, path, root);
            }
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
}
