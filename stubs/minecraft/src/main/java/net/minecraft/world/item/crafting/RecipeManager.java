// Stand-in for Minecraft's RecipeManager: only what this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
