// Stand-in for REI's BasicFilteringRule: only what this mod calls.
package me.shedaniel.rei.api.client.entry.filtering.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import me.shedaniel.rei.api.common.entry.EntryStack;

/**
 * Hides the entries its suppliers give. The hidden set is worked out again after a handle returned by
 * {@link #hide} is marked dirty.
 */
public final class BasicFilteringRule<T> {
    /** Asks the rule to read its supplier again. */
    @FunctionalInterface
    public interface MarkDirty {
        void markDirty();
    }

    private final List<Supplier<? extends Collection<? extends EntryStack<?>>>> suppliers = new ArrayList<>();
    private final List<EntryStack<?>> hidden = new ArrayList<>();
    private boolean dirty = true;

    public MarkDirty hide(Supplier<? extends Collection<? extends EntryStack<?>>> supplier) {
        suppliers.add(supplier);
        dirty = true;
        return () -> dirty = true;
    }

    public List<EntryStack<?>> getHidden() {
        if (dirty) {
            hidden.clear();
            for (Supplier<? extends Collection<? extends EntryStack<?>>> s : suppliers) hidden.addAll(s.get());
            dirty = false;
        }
        return hidden;
    }
}
