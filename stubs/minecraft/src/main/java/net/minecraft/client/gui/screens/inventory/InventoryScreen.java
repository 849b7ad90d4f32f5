// Stand-in for Minecraft's InventoryScreen: only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's own inventory over its inventory menu. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final Player player;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"), 176, 166);
        this.player = player;
    }
}
