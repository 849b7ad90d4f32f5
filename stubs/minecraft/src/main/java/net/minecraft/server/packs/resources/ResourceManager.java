// Stand-in for Minecraft's ResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** The files of the loaded packs, by id; a later pack's file wins over an earlier one's. */
public interface ResourceManager {
    /** Every pack's copy of the file, first pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The ids of all files, across all packs. */
    java.util.Set<Identifier> listAll();

    default Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    default InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    /** The files under {@code directory} whose id passes the filter, sorted by id. */
    default Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        String prefix = directory.endsWith("/") ? directory : directory + "/";
        for (Identifier id : listAll()) {
            if (id.getPath().startsWith(prefix) && filter.test(id)) getResource(id).ifPresent(r -> out.put(id, r));
        }
        return out;
    }
}
