// Stand-in for JEI's IRecipeCatalystRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.item.ItemStack;

public final class IRecipeCatalystRegistration {
    private final Map<IRecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();

    public void addCraftingStation(IRecipeType<?> type, ItemStack... stacks) {
        catalysts.computeIfAbsent(type, t -> new ArrayList<>()).addAll(List.of(stacks));
    }

    public Map<IRecipeType<?>, List<ItemStack>> getCatalysts() {
        return catalysts;
    }
}
