// Stand-in for REI's EntryIngredients: only what this mod calls.
package me.shedaniel.rei.api.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;

public final class EntryIngredients {
    private EntryIngredients() {
    }

    public static EntryIngredient of(ItemStack stack) {
        return new EntryIngredient(List.of(EntryStacks.of(stack)));
    }

    public static EntryIngredient ofItemStacks(Collection<ItemStack> stacks) {
        List<EntryStack<?>> entries = new ArrayList<>();
        for (ItemStack stack : stacks) entries.add(EntryStacks.of(stack));
        return new EntryIngredient(entries);
    }
}
