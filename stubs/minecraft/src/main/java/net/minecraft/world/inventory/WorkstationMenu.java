// Stand-in helper for Minecraft's work-station menus: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A block's menu with some input slots over the player's inventory; valid while the block is in reach, and
 * the inputs go back to the player when it closes.
 */
abstract class WorkstationMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final SimpleContainer inputs;

    WorkstationMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access, int inputCount) {
        super(type, containerId);
        this.access = access;
        this.inputs = new SimpleContainer(inputCount);
        for (int i = 0; i < inputCount; i++) {
            addSlot(new Slot(inputs, i, 30 + i * 18, 35));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveBetween(index, inputs.getContainerSize());
    }

    @Override
    public boolean stillValid(Player player) {
        return access.valid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < inputs.getContainerSize(); i++) {
            ItemStack s = inputs.removeItemNoUpdate(i);
            if (!s.isEmpty() && !player.getInventory().add(s)) {
                player.drop(s, false);
            }
        }
    }
}
