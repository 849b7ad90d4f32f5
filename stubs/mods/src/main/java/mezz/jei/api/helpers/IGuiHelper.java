// Stand-in for JEI's IGuiHelper: only what this mod calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.world.item.ItemStack;

public final class IGuiHelper {
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new IDrawable(stack);
    }
}
