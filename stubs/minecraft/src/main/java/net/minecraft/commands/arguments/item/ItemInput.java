// Stand-in for Minecraft's ItemInput: the item a command argument named, which makes its stacks.
package net.minecraft.commands.arguments.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private final Holder<Item> item;

    public ItemInput(Holder<Item> item) {
        this.item = item;
    }

    public Item getItem() {
        return item.value();
    }

    public ItemStack createItemStack(int count) {
        return new ItemStack(item, count);
    }
}
