// Stand-in for Minecraft's ShapedRecipePattern: only what this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipePattern {
}
