// Stand-in for Minecraft's ByIdMap: only what this mod calls.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/** Lookups from a dense id to a value. */
public final class ByIdMap {
    private ByIdMap() {
    }

    /** Ids must cover 0..n-1 with no gaps; an id outside that is handled by the strategy. */
    public static <T> IntFunction<T> continuous(ToIntFunction<T> idGetter, T[] values, OutOfBoundsStrategy strategy) {
        @SuppressWarnings("unchecked")
        T[] byId = (T[]) new Object[values.length];
        for (T v : values) {
            int id = idGetter.applyAsInt(v);
            if (id < 0 || id >= values.length) throw new IllegalArgumentException("Values are not continous, found index " + id + " for value " + v);
            if (byId[id] != null) throw new IllegalArgumentException("Duplicate entry on id " + id + ": current=" + byId[id] + ", added=" + v);
            byId[id] = v;
        }
        for (int i = 0; i < byId.length; i++) {
            if (byId[i] == null) throw new IllegalArgumentException("Missing value at index: " + i);
        }
        return id -> {
            if (id >= 0 && id < byId.length) return byId[id];
            return switch (strategy) {
                case ZERO -> byId[0];
                case WRAP -> byId[Math.floorMod(id, byId.length)];
                case CLAMP -> byId[id < 0 ? 0 : byId.length - 1];
            };
        };
    }

    public enum OutOfBoundsStrategy {
        ZERO,
        WRAP,
        CLAMP
    }
}
