// Stand-in for Minecraft's ItemInput: the item a command argument named, with its components, which makes its stacks.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;
    private final DataComponentMap components;

    public ItemInput(Holder<Item> item, DataComponentMap components) {
        this.item = item;
        this.components = components;
    }

    public Item getItem() {
        return item.value();
    }

    public ItemStack createItemStack(int count) {
        return new ItemStack(item.value(), count, components);
    }
}
