// Stand-in for Jade's JadeUI: only what this mod calls.
package snownee.jade.api.ui;

import net.minecraft.world.item.ItemStack;

public final class JadeUI {
    private JadeUI() {
    }

    public static IElement item(ItemStack stack) {
        return new IElement(stack);
    }
}
