// Stand-in for Minecraft's PauseScreen: what Escape opens in play (the launcher's part: the mod never names it).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The game menu: back to the game, or the Options screen over it. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!this.showPauseMenu) return;
        this.addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"),
                button -> this.minecraft.gui.setScreen(null)).bounds(this.width / 2 - 102, this.height / 4 + 8, 204, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> this.minecraft.gui.setScreen(new OptionsScreen(this, this.minecraft.options)))
                .bounds(this.width / 2 - 102, this.height / 4 + 80, 98, 20).build());
    }
}
