// Stand-in for Minecraft's CartographyTableMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class CartographyTableMenu {
}
