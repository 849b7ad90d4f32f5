// Stand-in for JEI's IDrawable: only what this mod calls.
package mezz.jei.api.gui.drawable;

import net.minecraft.world.item.ItemStack;

/** Something drawn in the viewer; here an item stack icon. */
public final class IDrawable {
    private final ItemStack stack;

    public IDrawable(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }
}
