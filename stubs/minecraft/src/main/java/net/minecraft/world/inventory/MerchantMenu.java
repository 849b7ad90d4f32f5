// Stand-in for Minecraft's MerchantMenu: what the launcher's player needs to see a merchant's trades.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

/** A merchant's trading screen: its offers over the player's inventory. */
public class MerchantMenu extends AbstractContainerMenu {
    private final AbstractVillager trader;

    public MerchantMenu(int containerId, Inventory inventory, AbstractVillager trader) {
        super(null, containerId);
        this.trader = trader;
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** While the trader lives and stands within 8 blocks. */
    @Override
    public boolean stillValid(Player player) {
        return trader.isAlive() && player.distanceToSqr(trader) <= 64.0;
    }
}
