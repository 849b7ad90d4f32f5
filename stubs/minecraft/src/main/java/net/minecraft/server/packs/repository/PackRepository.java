// Stand-in for Minecraft's PackRepository: only what this mod calls.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** The packs that can be used (found by its sources, each with its folder) and those selected, by id. */
public class PackRepository {
    private final List<Supplier<Map<String, Path>>> sources;
    private final Map<String, Path> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    @SafeVarargs
    public PackRepository(Supplier<Map<String, Path>>... sources) {
        this.sources = List.of(sources);
    }

    /** Rescans the sources; selected packs that are gone are dropped. */
    public void reload() {
        available.clear();
        for (Supplier<Map<String, Path>> source : sources) available.putAll(source.get());
        selected.retainAll(available.keySet());
    }

    /** Selects an available pack; false if unknown or already selected. */
    public boolean addPack(String id) {
        if (!available.containsKey(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }

    /** The selected packs' folders by id, in the order they were selected (a later one over an earlier one). */
    public Map<String, Path> getSelectedPacks() {
        Map<String, Path> packs = new LinkedHashMap<>();
        for (String id : selected) packs.put(id, available.get(id));
        return packs;
    }
}
