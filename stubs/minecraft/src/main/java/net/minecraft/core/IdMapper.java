// Stand-in for Minecraft's IdMapper: only what this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are added; looks them up both ways. */
public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public void add(T value) {
        if (ids.containsKey(value)) return;
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** The value's id, or -1 when it was never added. */
    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    /** The value with the id, or null when there is none. */
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }
}
