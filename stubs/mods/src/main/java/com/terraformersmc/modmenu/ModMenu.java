// Stand-in for Mod Menu's client entry: keeps each mod's config screen factory, as its mods list's button uses it.
package com.terraformersmc.modmenu;

import java.util.LinkedHashMap;
import java.util.Map;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

import standin.mods.Hosts;

/**
 * Mod Menu: at client start every {@code modmenu} entrypoint gives its config screen factory, kept by the id of the
 * mod that declared it; the mods list's config button for that mod opens {@link #getConfigScreen}.
 */
public final class ModMenu implements ClientModInitializer {
    private static final Map<String, ConfigScreenFactory<?>> FACTORIES = new LinkedHashMap<>();

    @Override
    public void onInitializeClient() {
        for (EntrypointContainer<ModMenuApi> entry
                : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = entry.getEntrypoint().getModConfigScreenFactory();
            if (factory == null) continue;
            FACTORIES.put(entry.getProviderId(), factory);
            Hosts.report("ModMenu", "mod " + entry.getProviderId() + ": config screen factory from "
                    + entry.getEntrypoint().getClass().getName());
        }
    }

    /** The config screen of a mod, over the screen it returns to; null when the mod has none. */
    public static @Nullable Screen getConfigScreen(String modId, @Nullable Screen parent) {
        ConfigScreenFactory<?> factory = FACTORIES.get(modId);
        return factory == null ? null : factory.create(parent);
    }
}
