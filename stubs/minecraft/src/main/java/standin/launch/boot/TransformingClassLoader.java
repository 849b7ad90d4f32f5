// Stand-in launcher, shared by the three loaders: the class loader that runs the game's classes through Mixin.
package standin.launch.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Loads the game (Minecraft, the loader, the mods) from the class path itself, so that every class passes the
 * mixin transformer before it is defined. Java, Mixin, MixinExtras, ASM, the plain libraries and this boot package
 * come from the parent, once for all.
 */
public final class TransformingClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.", "org.spongepowered.",
        "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.", "org.apache.logging.", "com.google.",
        "it.unimi.dsi.",
        "io.netty.", "org.joml.", "org.lwjgl.", "org.jetbrains.annotations.", "org.jspecify.", "net.jodah.",
        "standin.launch.boot."
    };
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    private final Set<String> exclusions = ConcurrentHashMap.newKeySet();
    private final Set<String> invalid = ConcurrentHashMap.newKeySet();
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    private final Map<String, Set<String>> applied = new ConcurrentHashMap<>();
    private volatile IMixinTransformer transformer;

    public TransformingClassLoader(URL[] urls, ClassLoader parent) {
        super("standin-game", urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    void addExclusion(String prefix) {
        exclusions.add(prefix);
    }

    void registerInvalid(String name) {
        invalid.add(name);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    private static boolean parentFirst(String name) {
        if (name.startsWith(SYNTHETIC)) return false;
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (invalid.contains(name)) throw new ClassNotFoundException(name + " is marked invalid by Mixin");
                c = parentFirst(name) ? getParent().loadClass(name) : defineGameClass(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        byte[] bytes = rawBytes(name);
        IMixinTransformer t = transformer;
        if (bytes == null) {
            if (t != null && name.startsWith(SYNTHETIC)) {
                bytes = t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            }
            if (bytes == null) return getParent().loadClass(name);
        } else if (t != null && !excluded(name)) {
            byte[] raw = bytes;
            bytes = t.transformClassBytes(name, name, bytes);
            if (bytes != raw) recordMixins(name, bytes);
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException raced) {
                    // another thread defined it first
                }
            }
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Notes which mixins went into a transformed class: its mixin interfaces and its merged members' origins. */
    private void recordMixins(String name, byte[] bytes) {
        Set<String> mixins = ConcurrentHashMap.newKeySet();
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        for (String itf : node.interfaces) mixins.add(itf.replace('/', '.'));
        List<List<AnnotationNode>> annotations = new ArrayList<>();
        node.methods.forEach(m -> {
            annotations.add(m.visibleAnnotations);
            annotations.add(m.invisibleAnnotations);
        });
        node.fields.forEach(f -> {
            annotations.add(f.visibleAnnotations);
            annotations.add(f.invisibleAnnotations);
        });
        for (List<AnnotationNode> list : annotations) {
            if (list == null) continue;
            for (AnnotationNode annotation : list) {
                if (!annotation.desc.equals(MERGED) || annotation.values == null) continue;
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals("mixin")) mixins.add((String) annotation.values.get(i + 1));
                }
            }
        }
        applied.put(name, mixins);
    }

    /** The mixin classes (and interfaces) applied to a loaded class, or an empty set. */
    Set<String> appliedTo(String name) {
        return applied.getOrDefault(name, Set.of());
    }

    private boolean excluded(String name) {
        for (String prefix : exclusions) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Resources come from the game's class path once (the parent holds the same path), then from the JDK. */
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> own = findResources(name);
        return own.hasMoreElements() ? own : getParent().getResources(name);
    }

    /** The class file as it is on the class path (before any mixin), or null when this path lacks it. */
    byte[] rawBytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
