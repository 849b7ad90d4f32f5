package com.milelor.fwip.fabric.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.milelor.fwip.client.FwipClient;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Mod Menu's entrypoint, supplying Fwip's config screen.
 */
public final class FwipModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The method reference matches the factory's single create(parent), so the parent passes
        // straight through to createConfigScreen.
        return FwipClient::createConfigScreen;
    }

    /**
     * Opens the config screen with an explicit {@code parent}: this is
     * {@link #getModConfigScreenFactory()} with a back target supplied — the same screen either way.
     */
    public static net.minecraft.client.gui.screens.Screen configScreen(net.minecraft.client.gui.screens.@Nullable Screen parent) {
        // The class holds no state, so a throwaway instance is enough. parent may be null.
        return new FwipModMenu().getModConfigScreenFactory().create(parent);
    }
}
