// Stand-in for Minecraft's AbstractContainerMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots shown together (a container's and the player's), with the stack the cursor carries. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main inventory slots from (x, y), then the hotbar 58 pixels below. */
    protected void addStandardInventorySlots(Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, x + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, x + col * 18, y + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The menu closes: what the cursor carried goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotIndex, button, player);
            case QUICK_MOVE -> {
                if (slotIndex >= 0 && slotIndex < slots.size() && slots.get(slotIndex).mayPickup(player)) {
                    ItemStack moved = quickMoveStack(player, slotIndex);
                    while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotIndex).getItem(), moved)) {
                        moved = quickMoveStack(player, slotIndex);
                    }
                }
            }
            case SWAP -> swap(slotIndex, button, player);
            case THROW -> {
                if (slotIndex >= 0 && slotIndex < slots.size() && carried.isEmpty()) {
                    Slot slot = slots.get(slotIndex);
                    if (slot.hasItem() && slot.mayPickup(player)) {
                        ItemStack taken = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                        slot.onTake(player, taken);
                        player.drop(taken, true);
                    }
                }
            }
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotIndex >= 0
                        && slots.get(slotIndex).hasItem()) {
                    ItemStack s = slots.get(slotIndex).getItem();
                    carried = s.copyWithCount(s.getMaxStackSize());
                }
            }
            default -> {
            }
        }
    }

    private void pickup(int slotIndex, int button, Player player) {
        if (slotIndex == -999) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        ItemStack here = slot.getItem();
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        // The items themselves may take the click first (the carried one, then the one in the slot).
        if (carried.getItem().overrideStackedOnOther(carried, slot, action, player)
                || here.getItem().overrideOtherStackedOnMe(here, carried, slot, action, player,
                        net.minecraft.world.entity.SlotAccess.of(this::getCarried, this::setCarried))) {
            return;
        }
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                carried = slot.remove(n);
                slot.onTake(player, carried);
            } else if (ItemStack.isSameItemSameComponents(here, carried) && slot.mayPlace(carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                // A slot nothing goes into (a result): its stack joins the cursor's when it all fits.
                if (carried.getCount() + here.getCount() <= carried.getMaxStackSize()) {
                    ItemStack taken = slot.remove(here.getCount());
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                }
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = here;
                slot.set(carried);
                carried = old;
                slot.onTake(player, old);
            }
        }
        slot.setChanged();
    }

    private void swap(int slotIndex, int button, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Inventory inv = player.getInventory();
        Slot slot = slots.get(slotIndex);
        ItemStack fromInv = inv.getItem(button);
        ItemStack fromSlot = slot.getItem();
        if (!fromSlot.isEmpty() && !slot.mayPickup(player) || !fromInv.isEmpty() && !slot.mayPlace(fromInv)) {
            return;
        }
        inv.setItem(button, fromSlot);
        slot.set(fromInv);
        slot.onTake(player, fromSlot);
    }

    /**
     * A shift-click in a menu whose own slots [0, own) come before the player's: a stack of the menu's goes to the
     * player's slots (the last first), one of the player's into the menu's own.
     */
    protected ItemStack quickMoveBetween(int index, int own) {
        return index < own ? quickMoveTo(index, own, slots.size(), true) : quickMoveTo(index, 0, own, false);
    }

    /**
     * Moves the stack in slot {@code index} into slots [start, end) (backwards when {@code reverse}); what was in the
     * slot before, or empty when nothing moved.
     */
    protected ItemStack quickMoveTo(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (!moveItemStackTo(stack, start, end, reverse)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    /** Moves {@code stack} into slots [start, end) (backwards when {@code reverse}): first onto equal stacks. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int max = slot.getMaxStackSize(stack);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        here.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Sends changed slots to the client; the stand-in has no client connection, so there is nothing to send. */
    public void broadcastChanges() {
    }
}
