// Stand-in for Minecraft's Inventory: only what this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final ItemStack[] equipment = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) {
            throw new IllegalArgumentException("Invalid selected slot");
        }
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + equipment.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < INVENTORY_SIZE) {
            return items.get(slot);
        }
        int e = slot - INVENTORY_SIZE;
        return e < equipment.length ? equipment[e] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot - INVENTORY_SIZE < equipment.length) {
            equipment[slot - INVENTORY_SIZE] = stack;
        }
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /** Merges into matching stacks first, then fills free slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Minecraft merges into the selected hotbar slot and the offhand first; this stub merges
        // in slot order 0 to 35 and never into the offhand or armour.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                // Minecraft, for a player with infinite materials, empties the rest and returns
                // true; here the rest stays in the stack and false is returned.
                return false;
            }
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(move));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, net.minecraft.util.Prediction.SERVER_ONLY);
    }

    /**
     * The prediction is ignored: Minecraft sends changed slots to the client when asked, while
     * nothing is sent here.
     */
    public void placeItemBackInInventory(ItemStack stack, net.minecraft.util.Prediction prediction) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    public ItemStack removeFromSelected(boolean all) {
        ItemStack here = getSelectedItem();
        return here.isEmpty() ? ItemStack.EMPTY : here.split(all ? here.getCount() : 1);
    }

    public int countItem(Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.is(item)) {
                n += s.getCount();
            }
        }
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack here = getItem(slot);
        return here.isEmpty() ? ItemStack.EMPTY : here.split(count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack here = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return here;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == this.player || player.isAlive() && player.distanceToSqr(this.player) <= 64.0;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, ItemStack.EMPTY);
        }
    }

    /** Saves each stack that is not empty with its slot (the 36 slots, then armour and the off hand). */
    public void save(ValueOutput.ValueOutputList output) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                ValueOutput child = output.addChild();
                child.putByte("Slot", (byte) i);
                child.store("Item", ItemStack.CODEC, getItem(i));
            }
        }
    }

    /** Puts the saved stacks in their slots; the others are left empty. */
    public void load(Iterable<ValueInput> input) {
        clearContent();
        for (ValueInput child : input) {
            int slot = child.getByteOr("Slot", (byte) -1) & 255;
            if (slot < getContainerSize()) {
                child.read("Item", ItemStack.CODEC).ifPresent(stack -> setItem(slot, stack));
            }
        }
    }

    /** Every carried stack ticks: the selected one as the main hand's, armour and off hand in their slots. */
    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                items.get(i).inventoryTick(player.level(), player, i == selected ? EquipmentSlot.MAINHAND : null);
            }
        }
        EquipmentSlot[] worn = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};
        for (int e = 0; e < equipment.length; e++) {
            if (!equipment[e].isEmpty()) {
                equipment[e].inventoryTick(player.level(), player, worn[e]);
            }
        }
    }

    /**
     * Minecraft counts each change here (timesChanged); this stub keeps no count.
     */
    @Override
    public void setChanged() {
    }
}
