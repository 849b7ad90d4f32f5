// Stand-in for REI's EntryStacks: only what this mod calls.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EntryStacks {
    private EntryStacks() {
    }

    public static EntryStack<ItemStack> of(ItemStack stack) {
        return new EntryStack<>(stack);
    }

    public static EntryStack<ItemStack> of(Item item) {
        return new EntryStack<>(new ItemStack(item));
    }
}
