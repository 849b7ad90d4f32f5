// Stand-in for JEI's IRecipeRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Keeps the recipes registered per recipe type; info pages go under {@link RecipeTypes#INFORMATION}. */
public final class IRecipeRegistration {
    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();

    public <T> void addRecipes(IRecipeType<T> type, Collection<? extends T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    /**
     * All the description lines go on a single info page here, while JEI's own info recipes split
     * a long description over as many pages as it needs.
     */
    public void addItemStackInfo(Collection<ItemStack> stacks, Component... description) {
        List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        for (ItemStack stack : stacks) {
            ingredients.add(new ITypedIngredient<>(VanillaTypes.ITEM_STACK, stack));
        }
        addRecipes(RecipeTypes.INFORMATION, List.of(new IJeiIngredientInfoRecipe(ingredients, List.of(description))));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(IRecipeType<T> type) {
        return (List<T>) recipes.getOrDefault(type, List.of());
    }

    public Map<IRecipeType<?>, List<Object>> getAllRecipes() {
        return recipes;
    }
}
