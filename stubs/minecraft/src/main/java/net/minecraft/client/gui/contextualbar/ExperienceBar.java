// Stand-in for Minecraft's ExperienceBar: only what this mod calls.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ExperienceBar implements ContextualBar {
    private final Minecraft minecraft;

    public ExperienceBar(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Both methods draw nothing here, where Minecraft draws the experience bar.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
    }
}
