// Stand-in for Minecraft's CraftingBookCategory: only what this mod calls.
package net.minecraft.world.item.crafting;

/** The recipe book tab a crafting recipe shows under. */
public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
