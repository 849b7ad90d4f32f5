// Stand-in for Minecraft's SlotDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe viewer shows in one slot. */
public interface SlotDisplay {
    /** The stacks this slot cycles through. */
    Stream<ItemStack> resolveForStacks();

    /** An empty slot. */
    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }

        @Override
        public Stream<ItemStack> resolveForStacks() {
            return Stream.empty();
        }
    }

    /** One item. */
    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks() {
            return Stream.of(new ItemStack(item, 1));
        }
    }

    /** One stack, made from a template. */
    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks() {
            return Stream.of(stack.create());
        }
    }

    /** Any of several displays. */
    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public Stream<ItemStack> resolveForStacks() {
            return contents.stream().flatMap(SlotDisplay::resolveForStacks);
        }
    }
}
