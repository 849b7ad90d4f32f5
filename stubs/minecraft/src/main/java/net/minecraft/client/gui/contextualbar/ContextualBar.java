// Stand-in for Minecraft's ContextualBar: only what this mod calls.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A bar above the hotbar (experience, jump, locator). */
public interface ContextualBar {
    void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);

    void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);

    static void extractExperienceLevel(GuiGraphicsExtractor graphics, Font font, int level) {
        if (level > 0) graphics.centeredText(font, String.valueOf(level), graphics.guiWidth() / 2,
                graphics.guiHeight() - 35, 0xFF80FF20);
    }
}
