// Stand-in for Minecraft's LateBoundIdMapper: only what this mod calls.
package net.minecraft.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ids mapped to values, filled while the game starts (mods may add theirs). */
public class LateBoundIdMapper<I, V> {
    private final Map<I, V> idToValue = new LinkedHashMap<>();

    /** Maps the id to the value; an id is mapped once. */
    public LateBoundIdMapper<I, V> put(I id, V value) {
        if (this.idToValue.putIfAbsent(id, value) != null) {
            throw new IllegalArgumentException("Duplicate id " + id);
        }
        return this;
    }
}
