// Stand-in for JEI's ICraftingCategoryExtension: only what this mod calls.
package mezz.jei.api.recipe.category.extensions.vanilla.crafting;

public class ICraftingCategoryExtension<T> {
}
