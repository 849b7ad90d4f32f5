// Stand-in for Minecraft's ShapelessCraftingRecipeDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shapeless recipe in the book: its inputs in any order. */
public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result,
        SlotDisplay craftingStation) implements RecipeDisplay {
}
