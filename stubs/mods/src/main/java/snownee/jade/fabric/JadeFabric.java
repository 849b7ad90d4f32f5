// Stand-in for Jade's Fabric entries: finds the jade entrypoints, registers them, and runs the tooltip each tick.
package snownee.jade.fabric;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import snownee.jade.Jade;
import snownee.jade.api.IWailaPlugin;

/** Jade's plugins are the mods' {@code jade} entrypoints: common side at start, client side at client start. */
public final class JadeFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (EntrypointContainer<IWailaPlugin> entry
                : FabricLoader.getInstance().getEntrypointContainers("jade", IWailaPlugin.class)) {
            plugins.add(entry.getEntrypoint());
        }
        Jade.register(plugins);
    }

    @Override
    public void onInitializeClient() {
        Jade.registerClient();
        ClientTickEvents.END_CLIENT_TICK.register(Jade::tick);
    }
}
