// Stand-in for Jade's IElement: only what this mod calls.
package snownee.jade.api.ui;

import net.minecraft.world.item.ItemStack;

/** A tooltip element drawing an item stack. */
public final class IElement {
    private final ItemStack item;

    IElement(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
