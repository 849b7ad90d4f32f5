// Stand-in for Minecraft's DefaultDispenseItemBehavior: only what this mod calls.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** Dispensing that drops one item in front of the dispenser, then plays the dispense sound. */
public class DefaultDispenseItemBehavior {
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack result = execute(source, stack);
        playSound(source);
        return result;
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        return stack;
    }

    /** The dispense click; no sound engine here, so nothing is played. */
    protected void playSound(BlockSource source) {
    }
}
