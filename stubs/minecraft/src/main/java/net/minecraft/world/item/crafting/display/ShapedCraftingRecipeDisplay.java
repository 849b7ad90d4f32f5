// Stand-in for Minecraft's ShapedCraftingRecipeDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shaped recipe in the book: its grid of inputs, row by row. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
