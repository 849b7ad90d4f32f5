// Stand-in for Minecraft's Enchantment: only what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A data-driven enchantment: its name, which items take it, how common and how high it goes, what it excludes. */
public record Enchantment(Component description, EnchantmentDefinition definition, HolderSet<Enchantment> exclusiveSet) {

    public int getMaxLevel() {
        return definition.maxLevel();
    }

    public int getWeight() {
        return definition.weight();
    }

    public boolean isSupportedItem(ItemStack stack) {
        return definition.supportedItems().stream().anyMatch(h -> h.value() == stack.getItem());
    }

    /** Two different enchantments that do not exclude each other. */
    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().exclusiveSet().contains(b) && !b.value().exclusiveSet().contains(a);
    }

    /** The items an enchantment goes on, its weight and its highest level. */
    public record EnchantmentDefinition(HolderSet<Item> supportedItems, int weight, int maxLevel) {
    }
}
