// Stand-in for JEI's IRecipeCategoryRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

public final class IRecipeCategoryRegistration {
    private final IJeiHelpers helpers = new IJeiHelpers();
    private final List<AbstractRecipeCategory<?>> categories = new ArrayList<>();

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    public void addRecipeCategories(AbstractRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    public List<AbstractRecipeCategory<?>> getCategories() {
        return categories;
    }
}
