package com.milelor.fwip.portal.ip.render;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * Drawing another world's content into a portal. Plain: no secondary world is drawn, so
 * {@link #isDestExtracting} stays false; the flag and the last level seen are the state the hooks read.
 */
public final class SecondaryWorldRenderCore {
    private SecondaryWorldRenderCore() {
    }

    /** True while the far side's world is being extracted for drawing. */
    public static boolean isDestExtracting;

    private static @Nullable ClientLevel promotedWindowLevel;

    /** Records the level whose window is about to be promoted to the main view. */
    public static void preResolvePromotedWindow(ClientLevel level) {
        promotedWindowLevel = level;
    }

    public static @Nullable ClientLevel getPromotedWindowLevel() {
        return promotedWindowLevel;
    }
}
