/*
 * Builds the pouch screen's menu. On the server, server() copies the pouch item's stored contents
 * into an 8-slot container whose setChanged writes every slot back to the pouch through save();
 * the client constructor starts with an empty container and no pouch. The eight pouch slots come
 * first in the menu (indices 0-7), followed by the player's 27 main and 9 hotbar slots, and
 * clicked and quickMoveStack both depend on that order. Closing the menu saves once more, and on
 * the server stillValid keeps it open only while the same pouch stack object stays in a hand.
 */
package com.milelor.fwip.menu;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.item.DartPouchItem;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Dart Pouch UI. The pouch ItemStack's {@link PouchContents} is exposed as an 8-slot
 * {@link SimpleContainer} (auto-saving on change), plus a 3×9 backpack inventory and hotbar.
 * The inventory slot holding the pouch is locked so it can't be picked up or number-key swapped.
 */
public class DartPouchMenu extends AbstractContainerMenu {
    /**
     * Pixel origins for the pouch row and the player inventory; pouch slots step 18 pixels, so
     * slot 7 sits at x = 17 + 7 * 18 = 143.
     */
    public static final int SLOT_X = 17, SLOT_Y = 20, INV_X = 8, INV_Y = 51;
    private final Container container;
    private final ItemStack pouch;
    private final int lockedSlot; // 0-8 hotbar index, 40 offhand, -1 none

    /** Client-side factory: empty 8-slot container. */
    public DartPouchMenu(int id, Inventory inv) {
        this(id, inv, new SimpleContainer(8), ItemStack.EMPTY, -1);
    }

    public static DartPouchMenu server(int id, Inventory inv, ItemStack pouch, InteractionHand hand) {
        PouchContents contents = pouch.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
        // A one-element array lets the anonymous container reach the menu that is built after it;
        // any setChanged call made before holder[0] is filled, such as during the copy loop, skips
        // save.
        final DartPouchMenu[] holder = new DartPouchMenu[1];
        SimpleContainer c = new SimpleContainer(8) {
            @Override public void setChanged() { super.setChanged(); if (holder[0] != null) holder[0].save(); }
        };
        // Copies are stored so that container edits do not touch the stacks held by the pouch's
        // current component.
        for (int i = 0; i < 8; i++) c.setItem(i, contents.get(i).copy());
        // Holding the pouch in the main hand locks the selected hotbar index; the offhand uses 40,
        // which clicked() compares only against number-key swap buttons.
        int locked = hand == InteractionHand.MAIN_HAND ? inv.getSelectedSlot() : 40;
        DartPouchMenu menu = new DartPouchMenu(id, inv, c, pouch, locked);
        holder[0] = menu;
        return menu;
    }

    private DartPouchMenu(int id, Inventory inv, Container container, ItemStack pouch, int lockedSlot) {
        super(FwipMenus.DART_POUCH.get(), id);
        this.container = container;
        this.pouch = pouch;
        this.lockedSlot = lockedSlot;
        for (int i = 0; i < 8; i++) {
            addSlot(new Slot(container, i, SLOT_X + i * 18, SLOT_Y) {
                // Only darts may enter a pouch slot; quickMoveStack reuses slot 0's check before
                // shift-moving items in.
                @Override public boolean mayPlace(ItemStack s) { return DartAmmo.isDart(s) || s.getItem() instanceof DartItem; }
                @Override public int getMaxStackSize() { return CoreValues.Pouch.SLOTS_MAX_STACK.i(); }
            });
        }
        addStandardInventorySlots(inv, INV_X, INV_Y);
    }

    /**
     * Client menus carry ItemStack.EMPTY as the pouch, so nothing is written there; the old
     * selected index is carried into the new component, so only the slot contents change.
     */
    private void save() {
        if (pouch.isEmpty()) return;
        PouchContents old = pouch.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < 8; i++) l.add(container.getItem(i).copy());
        pouch.set(FwipComponents.POUCH.get(), PouchContents.of(l, old.selected()));
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (lockedSlot >= 0) {
            // backpack + hotbar slots in container-menu order (27 main then 9 hotbar)
            int invIndex = slotIndex - 8;
            // The held hotbar slot lives in the hotbar portion (offset 27..35); offhand maps to -1.
            int lockedMenuIndex = lockedSlot < 9 ? 27 + lockedSlot : -1;
            // Example: the pouch held in hotbar slot 2 gives lockedMenuIndex 29, so menu slot 37
            // (8 + 29) ignores every click.
            if (lockedSlot < 9 && invIndex == lockedMenuIndex) return; // can't pick up the held pouch
            if (input == ContainerInput.SWAP && button == lockedSlot) return; // can't number-key swap it
        }
        super.clicked(slotIndex, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // From a pouch slot, items go to the player inventory filling from its end, so the hotbar
        // comes first.
        if (index < 8) {
            if (!this.moveItemStackTo(stack, 8, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!slots.get(0).mayPlace(stack) || !this.moveItemStackTo(stack, 0, 8, false)) {
            return ItemStack.EMPTY;
        }
        // On a pouch slot, setChanged reaches the container and triggers save on the server.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        if (pouch.isEmpty()) return true;
        // Compared by identity, so an equal but different pouch stack in hand closes the menu.
        return (player.getMainHandItem() == pouch || player.getOffhandItem() == pouch)
                && pouch.getItem() instanceof DartPouchItem;
    }

    @Override
    public void removed(Player player) {
        // Saving after super.removed stores the final slot contents when the menu closes.
        super.removed(player);
        save();
    }
}
