// Stand-in for Minecraft's CraftingMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class CraftingMenu {
}
