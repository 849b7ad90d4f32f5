// Stand-in for Minecraft's SmithingMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class SmithingMenu {
}
