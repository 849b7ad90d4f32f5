// Stand-in for REI's EntryRegistry: only what this mod calls.
package me.shedaniel.rei.api.client.registry.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;

/** The entries listed; item stacks match by item and components. */
public final class EntryRegistry {
    private final List<EntryStack<?>> entries = new ArrayList<>();

    public boolean alreadyContain(EntryStack<?> stack) {
        for (EntryStack<?> e : entries) {
            if (same(e.getValue(), stack.getValue())) return true;
        }
        return false;
    }

    public void addEntries(Collection<? extends EntryStack<?>> added) {
        entries.addAll(added);
    }

    public List<EntryStack<?>> getEntries() {
        return entries;
    }

    /**
     * The stub compares with ItemStack.matches and ignores comparators registered in
     * ItemComparatorRegistry, which REI consults when comparing item entries.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof ItemStack x && b instanceof ItemStack y) return ItemStack.matches(x, y);
        return Objects.equals(a, b);
    }
}
