// Stand-in for WTHIT's Fabric entries: registers the plugins wthit_plugins.json names, runs the tooltip each tick.
package mcp.mobius.waila.fabric;

import mcp.mobius.waila.Waila;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/** WTHIT on Fabric: common plugins at start, client plugins at client start. */
public final class WailaFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        Waila.registerCommon();
    }

    @Override
    public void onInitializeClient() {
        Waila.registerClient();
        ClientTickEvents.END_CLIENT_TICK.register(Waila::tick);
    }
}
