// Stand-in for JEI's IRecipeType: only what this mod calls.
package mezz.jei.api.recipe.types;

public class IRecipeType<T> {
}
