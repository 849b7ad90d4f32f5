package com.milelor.fwip.portal.sp.render;

import com.mojang.renderpearl.api.commands.RenderPass;

/**
 * Splitting the main pass around the portal draws. Plain: no portal draw runs between the halves, so a
 * suspended pass is only counted.
 */
public final class MainPassSplit {
    private MainPassSplit() {
    }

    /** How many times the main pass was suspended. */
    public static long suspendCount;

    public static void suspend(RenderPass pass) {
        suspendCount++;
    }
}
