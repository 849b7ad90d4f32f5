// Stand-in for Fabric API's ClientHotbarScrollEvents: only what this mod calls.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.entity.player.Inventory;

/** Hotbar scroll callbacks on the client. */
public final class ClientHotbarScrollEvents {
    /** Asked before a scroll changes the selected slot; any listener returning false keeps the slot. */
    public static final Event<Allow> ALLOW = EventFactory.createArrayBacked(Allow.class,
            listeners -> (inventory, currentSlot, newSlot, horizontalAmount, verticalAmount) -> {
                for (Allow listener : listeners) {
                    if (!listener.allowScroll(inventory, currentSlot, newSlot, horizontalAmount, verticalAmount)) {
                        return false;
                    }
                }
                return true;
            });

    private ClientHotbarScrollEvents() {}

    @FunctionalInterface
    public interface Allow {
        boolean allowScroll(Inventory inventory, int currentSlot, int newSlot, double horizontalAmount,
                            double verticalAmount);
    }
}
