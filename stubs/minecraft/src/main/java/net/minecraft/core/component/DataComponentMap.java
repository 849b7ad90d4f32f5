// Stand-in for Minecraft's DataComponentMap: only what this mod calls.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Component values by type. */
public interface DataComponentMap extends DataComponentGetter, Iterable<Map.Entry<DataComponentType<?>, Object>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return keySet().contains(type);
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return keySet().isEmpty();
    }

    static Builder builder() {
        return new Builder();
    }

    /** A fixed map of values. */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> values;

        Simple(Map<DataComponentType<?>, Object> values) {
            this.values = values;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(values.keySet());
        }

        /**
         * Iteration yields Map.Entry pairs here, while Minecraft's DataComponentMap iterates
         * TypedDataComponent records holding the type and its value.
         */
        @Override
        public java.util.Iterator<Map.Entry<DataComponentType<?>, Object>> iterator() {
            return Collections.unmodifiableMap(values).entrySet().iterator();
        }
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        /** Sets a value; null removes it. */
        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            for (Map.Entry<DataComponentType<?>, Object> e : map) values.put(e.getKey(), e.getValue());
            return this;
        }

        public DataComponentMap build() {
            return values.isEmpty() ? EMPTY : new Simple(new IdentityHashMap<>(values));
        }
    }
}
