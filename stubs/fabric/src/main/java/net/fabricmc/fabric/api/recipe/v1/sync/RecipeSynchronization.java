// Stand-in for Fabric API's RecipeSynchronization: only what this mod calls.
package net.fabricmc.fabric.api.recipe.v1.sync;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.item.crafting.RecipeSerializer;

/** The recipe serializers whose recipes are sent to clients. */
public final class RecipeSynchronization {
    private static final Set<RecipeSerializer<?>> SYNCHRONIZED = new LinkedHashSet<>();

    private RecipeSynchronization() {}

    public static synchronized void synchronizeRecipeSerializer(RecipeSerializer<?> serializer) {
        SYNCHRONIZED.add(serializer);
    }

    public static synchronized boolean isSynchronized(RecipeSerializer<?> serializer) {
        return SYNCHRONIZED.contains(serializer);
    }
}
