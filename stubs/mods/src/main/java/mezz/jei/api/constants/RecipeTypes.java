// Stand-in for JEI's RecipeTypes: only what this mod calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class RecipeTypes {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final IRecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            IRecipeType.create(Identifier.withDefaultNamespace("crafting"), (Class) RecipeHolder.class);
    public static final IRecipeType<IJeiIngredientInfoRecipe> INFORMATION =
            IRecipeType.create(Identifier.fromNamespaceAndPath("jei", "information"), IJeiIngredientInfoRecipe.class);

    private RecipeTypes() {
    }
}
