// Stand-in for Minecraft's RecipePropertySet: only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Set;
import net.minecraft.world.item.Item;

/** Items some recipe slot accepts (what a furnace or smithing table lets in), sent to clients. */
public record RecipePropertySet(Set<Item> items) {
}
