// Stand-in for Minecraft's Gui: only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.SubtitleOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/** Owns what is on the window: the HUD, the current screen, an overlay and the toasts. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private @Nullable Screen screen;
    private @Nullable Overlay overlay;
    private final SubtitleOverlay subtitleOverlay = new SubtitleOverlay();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        minecraft.getSoundManager().addListener(this.subtitleOverlay);
    }

    public @Nullable Screen screen() {
        return this.screen;
    }

    /** Replaces the screen: the old one is told it was removed, the new one is initialised. */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            screen.init(this.minecraft, this.minecraft.getWindow().getGuiScaledWidth(),
                    this.minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public @Nullable Overlay overlay() {
        return this.overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastManager toastManager() {
        return this.toastManager;
    }
}
