// Stand-in for JEI's ITypedIngredient: only what this mod calls.
package mezz.jei.api.ingredients;

public class ITypedIngredient<T> {
}
