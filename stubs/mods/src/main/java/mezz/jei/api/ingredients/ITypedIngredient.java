// Stand-in for JEI's ITypedIngredient: only what this mod calls.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** One ingredient value with its type. */
public final class ITypedIngredient<T> {
    private final IIngredientType<T> type;
    private final T ingredient;

    public ITypedIngredient(IIngredientType<T> type, T ingredient) {
        this.type = type;
        this.ingredient = ingredient;
    }

    public IIngredientType<T> getType() {
        return type;
    }

    public T getIngredient() {
        return ingredient;
    }

    public Optional<ItemStack> getItemStack() {
        return ingredient instanceof ItemStack stack ? Optional.of(stack) : Optional.empty();
    }
}
