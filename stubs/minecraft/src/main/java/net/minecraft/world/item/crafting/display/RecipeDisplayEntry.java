// Stand-in for Minecraft's RecipeDisplayEntry: only what this mod calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** One recipe-book entry: a number, the recipe it shows and how. */
public record RecipeDisplayEntry(int id, ResourceKey<Recipe<?>> recipe, RecipeDisplay display) {
}
