// Stand-in for Minecraft's MerchantMenu: what the launcher's player needs to see a merchant's trades and buy.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A merchant's trading screen: two payment slots (0, 1) and the result slot (2), which shows what the offer the
 * payment satisfies gives, over the player's inventory (3-38); taking the result pays for it.
 */
public class MerchantMenu extends AbstractContainerMenu {
    /** The trader; null in the client's copy, which has no offers of its own. */
    private final AbstractVillager trader;
    private final SimpleContainer payment = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            updateResult();
        }
    };
    private final SimpleContainer result = new SimpleContainer(1);
    private MerchantOffer activeOffer;
    private int selectionHint;

    /** The client's copy, as the open-screen packet makes it. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public MerchantMenu(int containerId, Inventory inventory, AbstractVillager trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        addSlot(new Slot(payment, 0, 136, 37));
        addSlot(new Slot(payment, 1, 162, 37));
        addSlot(new Slot(result, 0, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack taken) {
                pay();
            }
        });
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() {
        return trader == null ? new MerchantOffers() : trader.getOffers();
    }

    /** The experience the trader has gained from trades. */
    public int getTraderXp() {
        return trader == null ? 0 : trader.getVillagerXp();
    }

    /** The offer the player picked in the list: the one the payment is matched against first. */
    public void setSelectionHint(int index) {
        this.selectionHint = index;
        updateResult();
    }

    /**
     * The player picked offer {@code index}: what lies in the payment slots goes back to the inventory, then the
     * offer's costs are moved there from the inventory (as much of each as one stack holds).
     */
    public void tryMoveItems(int index) {
        MerchantOffers offers = getOffers();
        if (index < 0 || index >= offers.size()) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            ItemStack paid = payment.getItem(i);
            if (!paid.isEmpty()) {
                if (!moveItemStackTo(paid, 3, 39, true)) {
                    return;
                }
                payment.setItem(i, paid);
            }
        }
        if (payment.isEmpty()) {
            MerchantOffer offer = offers.get(index);
            moveFromInventory(0, offer.getItemCostA());
            offer.getItemCostB().ifPresent(cost -> moveFromInventory(1, cost));
        }
    }

    private void moveFromInventory(int paymentSlot, ItemCost cost) {
        for (int i = 3; i < 39; i++) {
            ItemStack here = slots.get(i).getItem();
            ItemStack paid = payment.getItem(paymentSlot);
            if (!here.isEmpty() && cost.test(here) && (paid.isEmpty() || ItemStack.isSameItemSameComponents(here, paid))) {
                int n = Math.min(here.getMaxStackSize() - paid.getCount(), here.getCount());
                ItemStack moved = here.copyWithCount(paid.getCount() + n);
                here.shrink(n);
                slots.get(i).setChanged();
                payment.setItem(paymentSlot, moved);
                if (moved.getCount() >= moved.getMaxStackSize()) {
                    return;
                }
            }
        }
    }

    /** The result slot shows what the offer the payment satisfies gives; nothing once that offer is out of stock. */
    private void updateResult() {
        ItemStack a = payment.getItem(0);
        ItemStack b = payment.getItem(1);
        if (a.isEmpty()) {
            a = b;
            b = ItemStack.EMPTY;
        }
        activeOffer = null;
        MerchantOffer offer = a.isEmpty() ? null : getOffers().getRecipeFor(a, b, selectionHint);
        if ((offer == null || offer.isOutOfStock()) && !a.isEmpty()) {
            offer = getOffers().getRecipeFor(b, a, selectionHint);
        }
        if (offer != null && !offer.isOutOfStock()) {
            activeOffer = offer;
            result.setItem(0, offer.assemble());
        } else {
            result.setItem(0, ItemStack.EMPTY);
        }
    }

    /** The result was taken: the payment is used up and the trader hears of the trade. */
    private void pay() {
        MerchantOffer offer = activeOffer;
        if (offer == null) {
            return;
        }
        ItemStack a = payment.getItem(0);
        ItemStack b = payment.getItem(1);
        if (offer.take(a, b) || offer.take(b, a)) {
            trader.notifyTrade(offer);
            payment.setItem(0, a);
            payment.setItem(1, b);
        }
    }

    /** A shift-click: the result (bought again while it shows) or a payment goes to the inventory, hotbar and main inventory trade places. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack moved = index < 3 ? quickMoveTo(index, 3, 39, index == 2)
                : index < 30 ? quickMoveTo(index, 30, 39, false) : quickMoveTo(index, 3, 30, false);
        if (index == 2 && !moved.isEmpty()) {
            slots.get(index).onTake(player, moved);
        }
        return moved;
    }

    /** While the trader lives and stands within 8 blocks. */
    @Override
    public boolean stillValid(Player player) {
        return trader == null || trader.isAlive() && player.distanceToSqr(trader) <= 64.0;
    }

    /** The menu closes: the payment goes back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 2; i++) {
            ItemStack s = payment.removeItemNoUpdate(i);
            if (!s.isEmpty() && !player.getInventory().add(s)) {
                player.drop(s, false);
            }
        }
    }
}
