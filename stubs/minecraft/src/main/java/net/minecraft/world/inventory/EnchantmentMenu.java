// Stand-in for Minecraft's EnchantmentMenu: only what this mod calls.
package net.minecraft.world.inventory;

public class EnchantmentMenu {
}
