// Stand-in for Minecraft's PackRepository: only what this mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** The packs that can be used (found by its sources) and those selected, by id. */
public class PackRepository {
    private final List<Supplier<Collection<String>>> sources;
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    @SafeVarargs
    public PackRepository(Supplier<Collection<String>>... sources) {
        this.sources = List.of(sources);
    }

    /** Rescans the sources; selected packs that are gone are dropped. */
    public void reload() {
        available.clear();
        for (Supplier<Collection<String>> source : sources) available.addAll(source.get());
        selected.retainAll(available);
    }

    /** Selects an available pack; false if unknown or already selected. */
    public boolean addPack(String id) {
        if (!available.contains(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public Collection<String> getAvailableIds() {
        return available;
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }
}
