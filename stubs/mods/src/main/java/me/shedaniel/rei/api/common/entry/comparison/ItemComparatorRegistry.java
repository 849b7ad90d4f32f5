// Stand-in for REI's ItemComparatorRegistry: only what this mod calls.
package me.shedaniel.rei.api.common.entry.comparison;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Keeps how stacks of each item are told apart: by their components, or by a hash function. */
public final class ItemComparatorRegistry {
    /** Hashes the part of a stack that tells its entries apart. */
    @FunctionalInterface
    public interface ItemComparator {
        long hash(ComparisonContext context, ItemStack stack);
    }

    private final Set<Item> byComponents = new LinkedHashSet<>();
    private final Map<Item, ItemComparator> comparators = new LinkedHashMap<>();

    public void registerComponents(Item... items) {
        byComponents.addAll(java.util.Arrays.asList(items));
    }

    public void register(ItemComparator comparator, Item... items) {
        for (Item item : items) comparators.put(item, comparator);
    }

    public Set<Item> getComponentItems() {
        return byComponents;
    }

    public Map<Item, ItemComparator> getComparators() {
        return comparators;
    }
}
