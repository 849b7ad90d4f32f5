// Stand-in for JEI's IExtraIngredientRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class IExtraIngredientRegistration {
    private final List<ItemStack> itemStacks = new ArrayList<>();

    public void addExtraItemStacks(Collection<ItemStack> stacks) {
        itemStacks.addAll(stacks);
    }

    public List<ItemStack> getItemStacks() {
        return itemStacks;
    }
}
