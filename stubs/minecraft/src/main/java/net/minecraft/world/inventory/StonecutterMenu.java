// Stand-in for Minecraft's StonecutterMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The stonecutter: one input slot (no stonecutting recipes exist in the stand-in). */
public class StonecutterMenu extends WorkstationMenu {
    public StonecutterMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public StonecutterMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId, inventory, access, 1);
    }
}
