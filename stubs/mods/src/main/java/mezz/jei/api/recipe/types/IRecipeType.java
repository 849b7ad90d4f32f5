// Stand-in for JEI's IRecipeType: only what this mod calls.
package mezz.jei.api.recipe.types;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** A recipe type: its id and the class of its recipes. Equal when the ids are equal. */
public final class IRecipeType<T> {
    private final Identifier uid;
    private final Class<? extends T> recipeClass;

    private IRecipeType(Identifier uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> IRecipeType<T> create(Identifier uid, Class<? extends T> recipeClass) {
        return new IRecipeType<>(uid, recipeClass);
    }

    public Identifier getUid() {
        return uid;
    }

    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IRecipeType<?> other && Objects.equals(uid, other.uid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uid);
    }

    @Override
    public String toString() {
        return String.valueOf(uid);
    }
}
