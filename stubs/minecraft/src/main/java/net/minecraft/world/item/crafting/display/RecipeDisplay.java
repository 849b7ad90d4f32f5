// Stand-in for Minecraft's RecipeDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

/** How a recipe is shown in the recipe book: its result and where it is made. */
public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
