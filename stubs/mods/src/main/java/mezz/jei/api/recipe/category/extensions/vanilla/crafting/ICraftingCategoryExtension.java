// Stand-in for JEI's ICraftingCategoryExtension: only what this mod calls.
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.ICraftingGridHelper;
import mezz.jei.api.recipe.IFocusGroup;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** Shows a recipe class in the crafting category. A width and height of 0 mean no grid shape. */
public interface ICraftingCategoryExtension<R extends Recipe<?>> {
    List<SlotDisplay> getIngredients(RecipeHolder<R> recipeHolder);

    default int getWidth(RecipeHolder<R> recipeHolder) {
        return 0;
    }

    default int getHeight(RecipeHolder<R> recipeHolder) {
        return 0;
    }

    void setRecipe(RecipeHolder<R> recipeHolder, IRecipeLayoutBuilder builder, ICraftingGridHelper craftingGridHelper,
            IFocusGroup focuses);
}
