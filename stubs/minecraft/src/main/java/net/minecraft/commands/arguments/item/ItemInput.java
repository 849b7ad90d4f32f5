// Stand-in for Minecraft's ItemInput: the item a command argument named, with its components, which makes its stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private static final Dynamic2CommandExceptionType ERROR_STACK_TOO_BIG = new Dynamic2CommandExceptionType(
            (item, max) -> Component.translatable("arguments.item.overstacked", item, max));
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

    /** A stack of {@code count}; more than one stack holds is an error unless allowed. */
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = createItemStack(count);
        if (!allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw ERROR_STACK_TOO_BIG.create(item.getRegisteredName(), stack.getMaxStackSize());
        }
        return stack;
    }
}
