// Stand-in for REI's REICommonPlugin: only what this mod calls.
package me.shedaniel.rei.api.common.plugins;

import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;

public interface REICommonPlugin {
    default void registerItemComparators(ItemComparatorRegistry registry) {
    }
}
