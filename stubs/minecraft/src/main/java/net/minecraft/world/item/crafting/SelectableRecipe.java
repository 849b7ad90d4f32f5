// Stand-in for Minecraft's SelectableRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** A recipe a player picks from a list (the stonecutter's), with how its option is shown. */
public record SelectableRecipe<T extends Recipe<?>>(SlotDisplay optionDisplay, Optional<RecipeHolder<T>> recipe) {
    /** The recipes selectable for each single input. */
    public record SingleInputSet<T extends Recipe<?>>(List<SingleInputEntry<T>> entries) {
    }

    public record SingleInputEntry<T extends Recipe<?>>(Ingredient input, SelectableRecipe<T> recipe) {
    }
}
