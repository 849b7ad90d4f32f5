// Stand-in for Minecraft's CraftingMenu: only what this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** The crafting table: a 3x3 grid whose result slot shows what the matching recipe makes. */
public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final Player player;
    private final SimpleContainer craftSlots = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged();
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new Slot(resultSlots, 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player taker, ItemStack taken) {
                consumeInputs();
            }
        });
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    private CraftingInput input() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            items.add(craftSlots.getItem(i));
        }
        return CraftingInput.of(3, 3, items);
    }

    /** Recomputes the result from the grid (on the server). */
    private void slotsChanged() {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CraftingInput in = input();
        // Takes any matching recipe; Minecraft also lets the result container refuse recipes the
        // player may not use, and sends the slot to the client.
        ItemStack result = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, in, level)
                .map(h -> h.value().assemble(in)).orElse(ItemStack.EMPTY);
        resultSlots.setItem(0, result);
    }

    /** Uses one of each input, leaving the recipe's remainders. */
    private void consumeInputs() {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        CraftingInput in = input();
        List<ItemStack> remaining = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, in, level)
                .map(h -> (List<ItemStack>) h.value().getRemainingItems(in)).orElse(List.of());
        List<ItemStack> rest = new ArrayList<>(remaining);
        for (int i = 0; i < 9; i++) {
            ItemStack s = craftSlots.getItem(i);
            if (!s.isEmpty()) {
                s.shrink(1);
                ItemStack left = rest.isEmpty() ? ItemStack.EMPTY : rest.remove(0);
                if (!left.isEmpty()) {
                    if (s.isEmpty()) {
                        craftSlots.setItem(i, left);
                    } else if (!player.getInventory().add(left)) {
                        player.drop(left, false);
                    }
                }
            }
        }
        slotsChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Grid slots move backwards here, where Minecraft fills the inventory forwards; a player's
        // stack that fits nowhere in the grid stays put rather than moving between main inventory
        // and hotbar.
        boolean moved = index < 10 ? moveItemStackTo(stack, 10, slots.size(), true) : moveItemStackTo(stack, 1, 10, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (index == 0) {
            slot.onTake(player, copy);
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks distance only; Minecraft also requires the block to still be a crafting table.
        return access.valid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 9; i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty() && !player.getInventory().add(s)) {
                player.drop(s, false);
            }
        }
    }
}
