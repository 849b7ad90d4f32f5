// Stand-in for JEI's IIngredientType: only what this mod calls.
package mezz.jei.api.ingredients;

/** A kind of ingredient, told apart by the class of its values. */
public final class IIngredientType<T> {
    private final Class<? extends T> ingredientClass;

    public IIngredientType(Class<? extends T> ingredientClass) {
        this.ingredientClass = ingredientClass;
    }

    public Class<? extends T> getIngredientClass() {
        return ingredientClass;
    }
}
