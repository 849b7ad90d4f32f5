/*
 * Registers the two gated dart recipe serializers as dart_shaped and dart_shapeless. The suppliers
 * return the SERIALIZER singletons defined on the recipe classes, which carry each recipe's map
 * and stream codecs.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;

public final class FwipRecipes {

    private FwipRecipes() {
    }

    public static final RegistryEntry<RecipeSerializer<?>, RecipeSerializer<DartShapedRecipe>> DART_SHAPED =
            Reg.of(Registries.RECIPE_SERIALIZER, "dart_shaped", () -> DartShapedRecipe.SERIALIZER);

    public static final RegistryEntry<RecipeSerializer<?>, RecipeSerializer<DartShapelessRecipe>> DART_SHAPELESS =
            Reg.of(Registries.RECIPE_SERIALIZER, "dart_shapeless", () -> DartShapelessRecipe.SERIALIZER);

    /**
     * Calling it initializes the class, which runs both Reg.of calls.
     */
    public static void init() {
    }
}
