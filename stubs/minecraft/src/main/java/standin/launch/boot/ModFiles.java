// Stand-in launcher, shared by the three loaders: finds the mod files a mods.toml marks, and their entry classes.
package standin.launch.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The mod files of the FML loaders (NeoForge and Forge): every class path entry holding the loader's mods.toml.
 * Mixin configs come from the toml's {@code [[mixins]]} and the manifest's {@code MixinConfigs}.
 * Classes are read as bytes (never loaded), so this runs before the mixins are set up.
 */
public final class ModFiles {
    /** One mod file: where it is, its mod ids, mixin configs and entry classes ({mod id, class name}). */
    public record ModFile(Path root, List<String> modIds, List<String> mixins, List<String[]> entries) {
    }

    private ModFiles() {}

    /** Reads every mod file that has {@code tomlName}: its toml, and its classes annotated {@code annotation}. */
    public static List<ModFile> readModFiles(ClassLoader loader, String tomlName, String annotation)
            throws IOException {
        List<ModFile> files = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (URL url : Collections.list(loader.getResources(tomlName))) {
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> modIds = new ArrayList<>();
            List<String> mixins = new ArrayList<>();
            readToml(toml, modIds, mixins);
            // The same mod met again later on the class path (its jar and its classes folder) is the first one.
            if (!modIds.isEmpty() && seen.containsAll(modIds)) continue;
            seen.addAll(modIds);
            Path root = root(url, tomlName);
            mixins.addAll(manifestMixins(root));
            files.add(new ModFile(root, modIds, mixins, scan(root, annotation)));
        }
        return files;
    }

    /**
     * The mod files of the compat mods a run asks for ({@code --mods}, in order, less those already found): a mod
     * whose stand-in (stubs/mods) carries {@code standin/mods/<id>/<tomlName>} is that file with only its own entry
     * classes; any other id is a mod file with no root and nothing to run (present, as its loader sees it).
     */
    public static List<ModFile> hostModFiles(ClassLoader loader, List<String> ids, List<ModFile> found, String tomlName,
            String annotation) throws IOException {
        List<ModFile> files = new ArrayList<>();
        java.util.Set<String> present = new java.util.HashSet<>();
        for (ModFile file : found) present.addAll(file.modIds());
        for (String id : ids) {
            if (!present.add(id)) continue;
            String name = "standin/mods/" + id + "/" + tomlName;
            if (loader.getResource(name) == null) {
                files.add(new ModFile(null, List.of(id), List.of(), List.of()));
                continue;
            }
            for (ModFile file : readModFiles(loader, name, annotation)) {
                List<String[]> own = file.entries().stream().filter(e -> file.modIds().contains(e[0])).toList();
                files.add(new ModFile(file.root(), file.modIds(), file.mixins(), own));
            }
        }
        return files;
    }

    /**
     * What FML's scan data holds for a mod file: every class-level annotation of its classes, as {annotation
     * descriptor, class name}. In a development run a mod is made of several class folders (its loader module and its
     * common code), so besides the file's own root every class path entry without a {@code tomlName} of its own that
     * holds the parent package of the file's {@code modAnnotation} classes is scanned with it.
     */
    public static List<String[]> annotations(Path root, String tomlName, String modAnnotation) throws IOException {
        List<String[]> found = new ArrayList<>();
        Path self = root.toAbsolutePath().normalize();
        forEachClass(self, bytes -> annotationsOf(bytes, found));
        java.util.Set<String> packages = new java.util.HashSet<>();
        for (String[] annotation : found) {
            if (!annotation[0].equals(modAnnotation)) continue;
            String name = annotation[1].replace('.', '/');
            String pkg = name.substring(0, Math.max(0, name.lastIndexOf('/')));
            if (pkg.lastIndexOf('/') > 0) packages.add(pkg.substring(0, pkg.lastIndexOf('/') + 1));
        }
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path other = Path.of(entry).toAbsolutePath().normalize();
            if (other.equals(self) || !Files.exists(other) || holds(other, tomlName)) continue;
            boolean common = false;
            for (String pkg : packages) common |= holds(other, pkg);
            if (common) forEachClass(other, bytes -> annotationsOf(bytes, found));
        }
        return found;
    }

    /** Whether a class path entry (a directory or a jar) has an entry of that name or under that folder. */
    private static boolean holds(Path root, String name) throws IOException {
        if (!Files.isRegularFile(root)) return Files.exists(root.resolve(name));
        try (JarFile jar = new JarFile(root.toFile())) {
            return jar.stream().anyMatch(e -> e.getName().startsWith(name));
        }
    }

    private static void forEachClass(Path root, java.util.function.Consumer<byte[]> action) throws IOException {
        if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    JarEntry entry = en.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        action.accept(in.readAllBytes());
                    }
                }
            }
        } else if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    action.accept(Files.readAllBytes(file));
                }
            }
        }
    }

    private static void annotationsOf(byte[] bytes, List<String[]> found) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                found.add(new String[] {descriptor, reader.getClassName().replace('/', '.')});
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The two things read from a mods.toml: each [[mods]] modId and each [[mixins]] config. */
    public static void readToml(String toml, List<String> modIds, List<String> mixins) {
        String table = "";
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                table = line;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || line.startsWith("#")) continue;
            String key = line.substring(0, eq).strip();
            String value = line.substring(eq + 1).strip();
            if (value.startsWith("\"") && value.lastIndexOf('"') > 0) {
                value = value.substring(1, value.lastIndexOf('"'));
            }
            if (table.equals("[[mods]]") && key.equals("modId")) modIds.add(value);
            if (table.equals("[[mixins]]") && key.equals("config")) mixins.add(value);
        }
    }

    /** The mixin configs a mod file's manifest names in its {@code MixinConfigs} attribute (comma-separated). */
    private static List<String> manifestMixins(Path root) throws IOException {
        Manifest manifest = null;
        if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                manifest = jar.getManifest();
            }
        } else {
            Path file = root.resolve("META-INF/MANIFEST.MF");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    manifest = new Manifest(in);
                }
            }
        }
        List<String> configs = new ArrayList<>();
        String value = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
        if (value != null) {
            for (String config : value.split(",")) {
                if (!config.isBlank()) configs.add(config.strip());
            }
        }
        return configs;
    }

    /** The mod file holding {@code tomlName}: a jar, or the directory the toml sits in. */
    private static Path root(URL toml, String tomlName) throws IOException {
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            try {
                return Path.of(connection.getJarFileURL().toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        Path root;
        try {
            root = Path.of(toml.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        for (int i = 0; i < tomlName.split("/").length; i++) root = root.getParent();
        return root;
    }

    /** The classes of a mod file (a directory or a jar) carrying {@code annotation}: {mod id, class}. */
    private static List<String[]> scan(Path root, String annotation) throws IOException {
        List<String[]> found = new ArrayList<>();
        forEachClass(root, bytes -> check(bytes, annotation, found));
        return found;
    }

    private static void check(byte[] bytes, String annotation, List<String[]> found) {
        if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(annotation)) return;
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(annotation)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if (name.equals("value")) {
                            found.add(new String[] {(String) value, reader.getClassName().replace('/', '.')});
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
