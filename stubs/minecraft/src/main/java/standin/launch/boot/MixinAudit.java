// Stand-in launcher, shared by the three loaders: which mixins of the configs were applied to their targets.
package standin.launch.boot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.Type;

/** Reads each config's mixin list and each mixin's {@code @Mixin} targets, and checks what the loader saw applied. */
final class MixinAudit {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    private MixinAudit() {}

    static List<String> report(List<String> configs, ClassLoader loader) {
        List<String> lines = new ArrayList<>();
        for (String config : configs) {
            JsonObject json;
            try (InputStream in = loader.getResourceAsStream(config)) {
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                lines.add(config + ": unreadable (" + e + ")");
                continue;
            }
            String pkg = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            // All three sections are counted on either side, whereas Mixin applies the client list
            // only on the client and the server list only on the server, so a server run reports
            // every client mixin as not applied.
            for (String section : List.of("mixins", "client", "server")) {
                if (!json.has(section)) continue;
                for (JsonElement name : json.getAsJsonArray(section)) names.add(pkg + "." + name.getAsString());
            }
            List<String> missing = new ArrayList<>();
            for (String mixin : names) {
                if (!applied(mixin, loader)) missing.add(mixin.substring(pkg.length() + 1));
            }
            lines.add(config + ": " + (names.size() - missing.size()) + " of " + names.size() + " mixins applied"
                    + (missing.isEmpty() ? "" : "; not applied: " + String.join(", ", missing)));
        }
        return lines;
    }

    /** Whether Mixin applied the mixin to every target its {@code @Mixin} names. */
    private static boolean applied(String mixin, ClassLoader loader) {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            if (in == null) return false;
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            if (node.invisibleAnnotations != null) {
                for (AnnotationNode annotation : node.invisibleAnnotations) {
                    // @Mixin has class retention, so only the invisible annotations hold it.
                    if (!annotation.desc.equals(MIXIN) || annotation.values == null) continue;
                    for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                        Object value = annotation.values.get(i + 1);
                        if (!(value instanceof List<?> list)) continue;
                        for (Object target : list) {
                            if (target instanceof Type type) targets.add(type.getClassName());
                            else if (target instanceof String name) targets.add(name.replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        if (targets.isEmpty()) return false;
        for (String target : targets) {
            if (!Launch.loader().appliedTo(target).contains(mixin)) return false;
        }
        return true;
    }
}
