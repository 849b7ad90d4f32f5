// Stand-in for Minecraft's EnchantmentMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The enchanting table: item and lapis slots. */
public class EnchantmentMenu extends WorkstationMenu {
    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId, inventory, access, 2);
    }
}
