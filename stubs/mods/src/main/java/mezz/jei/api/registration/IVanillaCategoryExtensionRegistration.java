// Stand-in for JEI's IVanillaCategoryExtensionRegistration: only what this mod calls.
package mezz.jei.api.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import mezz.jei.api.recipe.category.extensions.vanilla.crafting.ICraftingCategoryExtension;

public final class IVanillaCategoryExtensionRegistration {
    private final CraftingCategory crafting = new CraftingCategory();

    public CraftingCategory getCraftingCategory() {
        return crafting;
    }

    /** The crafting category's extensions, by the recipe class each one shows. */
    public static final class CraftingCategory {
        private final Map<Class<?>, ICraftingCategoryExtension<?>> extensions = new LinkedHashMap<>();

        public <R extends net.minecraft.world.item.crafting.Recipe<?>> void addExtension(Class<? extends R> recipeClass, ICraftingCategoryExtension<R> extension) {
            extensions.put(recipeClass, extension);
        }

        public Map<Class<?>, ICraftingCategoryExtension<?>> getExtensions() {
            return extensions;
        }
    }
}
