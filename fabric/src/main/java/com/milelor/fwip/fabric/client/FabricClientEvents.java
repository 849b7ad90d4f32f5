package com.milelor.fwip.fabric.client;

import com.milelor.fwip.client.FwipClient;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;

/**
 * Fabric registration of the client-side Fwip glue: the tick pump, the screen hook,
 * disconnect cleanup, and hotbar scrolling routed into the shared
 * {@link com.milelor.fwip.client.FwipClient#mouseScrolled} handler behind one {@code ALLOW} event.
 */
public final class FabricClientEvents {
    private FabricClientEvents() {}

    public static void register() {
        ClientTickEvents.START_CLIENT_TICK.register(FwipClient::onClientTickBegin);
        ClientTickEvents.END_CLIENT_TICK.register(FwipClient::onClientTickEnd);
        // Widgets go through Screens.getWidgets so they join the screen's own list after init has
        // run.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                FwipClient.onScreenInitPost(screen, widget -> Screens.getWidgets(screen).add(widget)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FwipClient.onLoggedOut());
        // ALLOW returning false blocks the hotbar slot change, so a scroll that Fwip consumes
        // (mouseScrolled returns true) never moves the selected slot; unconsumed scrolls switch
        // slots as usual.
        ClientHotbarScrollEvents.ALLOW.register((inventory, currentSlot, newSlot, horizontalAmount, verticalAmount) ->
                !FwipClient.mouseScrolled(horizontalAmount, verticalAmount));
    }
}
