package com.milelor.fwip.compat.rei;

import com.milelor.fwip.compat.viewer.ViewerData;

import me.shedaniel.rei.api.common.entry.comparison.ComparisonContext;
import me.shedaniel.rei.api.common.entry.comparison.ItemComparatorRegistry;
import me.shedaniel.rei.api.common.plugins.REICommonPlugin;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * REI item comparators: dart items compare by their components, variant items by their
 * {@link ViewerData#variantKey variant key}.
 */
public class FwipReiCommonPlugin implements REICommonPlugin {
    @Override
    public void registerItemComparators(ItemComparatorRegistry registry) {
        // Dart items compare by their data components, so darts with different components list as
        // separate entries.
        registry.registerComponents(ViewerData.dartItems().toArray(Item[]::new));
        // Variant items hash by their variant key alone; no key hashes as 0.
        registry.register((ComparisonContext context, ItemStack stack) -> {
            Object key = ViewerData.variantKey(stack);
            // Keys compare through their string form, so two keys with equal strings match. Stacks
            // without a key all match each other.
            return key == null ? 0L : key.toString().hashCode();
        }, ViewerData.variantItems().toArray(Item[]::new));
    }
}
