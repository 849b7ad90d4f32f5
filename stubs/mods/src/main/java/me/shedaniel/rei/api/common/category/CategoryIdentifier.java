// Stand-in for REI's CategoryIdentifier: only what this mod calls.
package me.shedaniel.rei.api.common.category;

import java.util.Objects;

import me.shedaniel.rei.api.common.display.Display;

/** Names a display category; equal when namespace and path are equal. */
public final class CategoryIdentifier<T extends Display> {
    private final String namespace;
    private final String path;

    private CategoryIdentifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static <T extends Display> CategoryIdentifier<T> of(String namespace, String path) {
        return new CategoryIdentifier<>(namespace, path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryIdentifier<?> other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
