// Stand-in for Minecraft's LevelLoadingScreen: the client shows it when moved to another level (the launcher's part).
package net.minecraft.client.gui.screens;

import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** "Loading terrain..." over the level until the level is in around the player; the game goes on under it. */
public class LevelLoadingScreen extends Screen {
    private final BooleanSupplier levelReady;

    public LevelLoadingScreen(BooleanSupplier levelReady) {
        super(Component.translatable("multiplayer.downloadingTerrain"));
        this.levelReady = levelReady;
    }

    @Override
    public void tick() {
        if (this.levelReady.getAsBoolean()) this.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 50, -1);
    }
}
