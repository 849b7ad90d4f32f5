// Stand-in for REI's Fabric client entry: finds the rei_common and rei_client entrypoints, runs them on joining.
package me.shedaniel.rei.fabric;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.common.plugins.REICommonPlugin;
import me.shedaniel.rei.impl.Rei;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/** REI's plugins are the mods' {@code rei_common} and {@code rei_client} entrypoints. */
public final class ReiFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        List<REICommonPlugin> common = new ArrayList<>();
        for (EntrypointContainer<REICommonPlugin> entry
                : FabricLoader.getInstance().getEntrypointContainers("rei_common", REICommonPlugin.class)) {
            common.add(entry.getEntrypoint());
        }
        List<REIClientPlugin> client = new ArrayList<>();
        for (EntrypointContainer<REIClientPlugin> entry
                : FabricLoader.getInstance().getEntrypointContainers("rei_client", REIClientPlugin.class)) {
            client.add(entry.getEntrypoint());
        }
        ClientPlayConnectionEvents.JOIN.register((handler, sender, minecraft) -> Rei.start(common, client, minecraft));
    }
}
