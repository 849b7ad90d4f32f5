// Stand-in for JEI's IJeiRuntime: only what this mod calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public final class IJeiRuntime {
    private final IIngredientManager ingredientManager;
    private final IRecipeManager recipeManager;

    public IJeiRuntime(IIngredientManager ingredientManager, IRecipeManager recipeManager) {
        this.ingredientManager = ingredientManager;
        this.recipeManager = recipeManager;
    }

    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }

    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }
}
