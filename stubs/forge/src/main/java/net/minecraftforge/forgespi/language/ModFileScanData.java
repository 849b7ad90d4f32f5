// Stand-in for Forge's ModFileScanData: only what the compat mods' stand-ins call.
package net.minecraftforge.forgespi.language;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

import standin.launch.boot.ModFiles;

/** What FML read of one mod file's classes: their class-level annotations (read once, when first asked). */
public final class ModFileScanData {
    /** One annotation on a class. */
    public record AnnotationData(Type annotationType, Type clazz) {
    }

    private final Path root;
    private Set<AnnotationData> annotations;

    public ModFileScanData(Path root) {
        this.root = root;
    }

    public synchronized Set<AnnotationData> getAnnotations() {
        if (annotations == null) {
            annotations = new LinkedHashSet<>();
            try {
                for (String[] a : ModFiles.annotations(root, "META-INF/mods.toml",
                        "Lnet/minecraftforge/fml/common/Mod;")) {
                    annotations.add(new AnnotationData(Type.getType(a[0]), Type.getObjectType(a[1].replace('.', '/'))));
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Could not scan the mod file " + root, e);
            }
        }
        return annotations;
    }
}
