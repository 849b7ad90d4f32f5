// Stand-in for Minecraft's ShapedRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
