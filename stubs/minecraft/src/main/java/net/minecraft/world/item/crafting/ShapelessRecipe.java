// Stand-in for Minecraft's ShapelessRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}
