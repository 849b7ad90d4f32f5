package com.milelor.fwip.platform;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * One loader-neutral HUD layer, registered through {@link FwipClientHooks#registerHudLayer}.
 */
@FunctionalInterface
public interface FwipHudLayer {
    /** Draws the layer. */
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
