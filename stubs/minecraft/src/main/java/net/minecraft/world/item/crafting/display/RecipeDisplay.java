// Stand-in for Minecraft's RecipeDisplay: only what this mod calls.
package net.minecraft.world.item.crafting.display;

public class RecipeDisplay {
}
