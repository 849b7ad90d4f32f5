// Stand-in for JEI's IJeiIngredientInfoRecipe: only what this mod calls.
package mezz.jei.api.recipe.vanilla;

public class IJeiIngredientInfoRecipe {
}
