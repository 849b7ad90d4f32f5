// Stand-in for JEI's Fabric entry: finds the jei_mod_plugin entrypoints and starts JEI when the player joins a world.
package mezz.jei.fabric;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.Jei;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/** JEI is client-only: its plugins are the mods' {@code jei_mod_plugin} entrypoints. */
public final class JeiFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        List<IModPlugin> plugins = new ArrayList<>();
        for (EntrypointContainer<IModPlugin> entry
                : FabricLoader.getInstance().getEntrypointContainers("jei_mod_plugin", IModPlugin.class)) {
            plugins.add(entry.getEntrypoint());
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> Jei.start(plugins, client));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> Jei.stop());
    }
}
