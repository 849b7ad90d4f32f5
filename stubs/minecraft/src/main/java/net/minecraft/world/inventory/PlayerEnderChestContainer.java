// Stand-in for Minecraft's PlayerEnderChestContainer: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

/** A player's 27 ender-chest slots, open through one ender chest at a time. */
public class PlayerEnderChestContainer extends SimpleContainer {
    private EnderChestBlockEntity activeChest;

    public PlayerEnderChestContainer() {
        super(27);
    }

    public void setActiveChest(EnderChestBlockEntity chest) {
        this.activeChest = chest;
    }

    public boolean isActiveChest(EnderChestBlockEntity chest) {
        return activeChest == chest;
    }

    @Override
    public boolean stillValid(Player player) {
        return activeChest == null || !activeChest.isRemoved();
    }

    @Override
    public void stopOpen(Player player) {
        activeChest = null;
    }
}
