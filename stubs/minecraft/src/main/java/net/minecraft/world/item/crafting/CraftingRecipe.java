// Stand-in for Minecraft's CraftingRecipe: only what this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingRecipe {
    public static class CraftingBookInfo {
    }
}
