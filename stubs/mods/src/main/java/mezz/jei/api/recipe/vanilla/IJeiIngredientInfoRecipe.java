// Stand-in for JEI's IJeiIngredientInfoRecipe: only what this mod calls.
package mezz.jei.api.recipe.vanilla;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.network.chat.Component;

/** An "item info" page: the ingredients it is shown for and its text. */
public final class IJeiIngredientInfoRecipe {
    private final List<ITypedIngredient<?>> ingredients;
    private final List<Component> description;

    public IJeiIngredientInfoRecipe(List<ITypedIngredient<?>> ingredients, List<Component> description) {
        this.ingredients = List.copyOf(ingredients);
        this.description = List.copyOf(description);
    }

    public List<ITypedIngredient<?>> getIngredients() {
        return ingredients;
    }

    public List<Component> getDescription() {
        return description;
    }
}
