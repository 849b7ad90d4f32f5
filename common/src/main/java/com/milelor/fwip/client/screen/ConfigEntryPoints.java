package com.milelor.fwip.client.screen;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.screen.config.FwipConfigScreen;
import com.milelor.fwip.config.ClientValues;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/// Wires the in-game config screen into vanilla's UI: registers the screen factory and
/// adds an optional button to the Options screen.
public final class ConfigEntryPoints {
    private ConfigEntryPoints() {
    }

    /**
     * Sprite id under the mod's namespace. It is drawn at 16x16 inside the 20x20 button, which
     * leaves a 2px margin on each side.
     */
    private static final Identifier ICON = Fwip.id("config/blowgun_icon");

    public static void init() {
        // Register FWIP's config screen with the client API so it can be opened from elsewhere
        FwipClient.setConfigScreenFactory(FwipConfigScreen::new);

        // This callback runs on every screen's init, so anything other than the Options screen has
        // to be filtered out first.
        FwipClient.onScreenInit((screen, add) -> {
            // Only the Options menu, and only when the player enables the button.
            if (!(screen instanceof OptionsScreen) || !ClientValues.Menu.OPTIONS_BUTTON.on()) return;
            // Small icon button in the top-left corner
            SpriteIconButton button = SpriteIconButton
                    .builder(Component.translatable("fwip.config.open"),
                            b -> Minecraft.getInstance().gui.setScreen(FwipClient.createConfigScreen(screen)),
                            true)
                    .sprite(ICON, 16, 16)
                    .size(20, 20)
                    .build();
            button.setX(4);
            button.setY(4);
            // The button shows only its sprite, so the tooltip is the only place the label
            // appears.
            button.setTooltip(Tooltip.create(Component.translatable("fwip.config.open")));
            add.accept(button);
        });
    }
}
