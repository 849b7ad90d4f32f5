// Stand-in for Minecraft's MouseHandler: only what this mod calls.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * Mouse input: a scroll goes to the open screen; in play the wheel's whole notches move the hotbar selection (a notch
 * up, the slot before), and the server is told the slot.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedScrollX;
    private double accumulatedScrollY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onScroll(long window, double xoffset, double yoffset) {
        if (window != this.minecraft.getWindow().handle()) return;
        if (this.minecraft.gui.screen() != null) {
            this.minecraft.gui.screen().mouseScrolled(0.0, 0.0, xoffset, yoffset);
            return;
        }
        LocalPlayer player = this.minecraft.player;
        if (player == null) return;
        this.accumulatedScrollX += xoffset;
        this.accumulatedScrollY += yoffset;
        int notches = (int) (this.accumulatedScrollY != 0 ? this.accumulatedScrollY : -this.accumulatedScrollX);
        if (notches == 0) return;
        this.accumulatedScrollX = 0;
        this.accumulatedScrollY = 0;
        Inventory inventory = player.getInventory();
        inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - notches, Inventory.SELECTION_SIZE));
        this.minecraft.gameMode.ensureHasSentCarriedItem(player);
    }
}
