// Stand-in for Minecraft's MultiPackResourceManager: the files of several packs, a later pack's over an earlier one's.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/** The files of the packs by id, each id's copies first pack first: {@code <root>/<namespace>/<path>} is {@code namespace:path}. */
public class MultiPackResourceManager implements ResourceManager {
    private final Map<Identifier, List<Resource>> files = new LinkedHashMap<>();

    protected MultiPackResourceManager() {
    }

    /** The base's files, then each folder pack's (its {@code assets/} or {@code data/}), in the order given. */
    public MultiPackResourceManager(PackType type, ResourceManager base, Map<String, Path> packs) {
        for (Identifier id : base.listAll()) this.files.put(id, new ArrayList<>(base.getResourceStack(id)));
        packs.forEach((pack, folder) -> addFolder(pack, folder.resolve(type.getDirectory())));
    }

    /** Adds every file under {@code top} (a pack's {@code assets/} or {@code data/}) as one of the pack's. */
    protected void addFolder(String pack, Path top) {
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

    /** Adds the file {@code <namespace>/<path>} (relative to the pack's root) as one of the pack's. */
    protected void add(String pack, String relative, Resource.IoSupplier supplier) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        Identifier id = Identifier.tryParse(relative.substring(0, slash) + ":" + relative.substring(slash + 1));
        if (id == null) return;
        this.files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, supplier));
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return List.copyOf(this.files.getOrDefault(id, List.of()));
    }

    @Override
    public Set<Identifier> listAll() {
        return new TreeSet<>(this.files.keySet());
    }
}
