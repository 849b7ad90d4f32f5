package com.milelor.fwip.portal.ip.render;

/**
 * Pasting a portal's image into Iris's frame. Plain: no image is pasted, so {@link #STAMP_DRAWING} stays
 * false; the depth function reported at a stamp draw is kept for whoever reads it.
 */
public final class IrisCompatPaste {
    private IrisCompatPaste() {
    }

    /** True while a paste stamp is being drawn. */
    public static boolean STAMP_DRAWING;

    /** The GL depth function seen at the last stamp draw, or -1. */
    public static int lastStampDepthFunc = -1;

    public static void onStampDrawSetup(int depthFunc) {
        lastStampDepthFunc = depthFunc;
    }
}
