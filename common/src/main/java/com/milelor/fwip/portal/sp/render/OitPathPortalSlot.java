package com.milelor.fwip.portal.sp.render;

/**
 * The slot for portal draws inside translucent terrain. Plain: nothing is drawn in it; it only knows whether
 * translucent terrain is being drawn.
 */
public final class OitPathPortalSlot {
    private OitPathPortalSlot() {
    }

    /** True between the two calls. */
    public static boolean inTranslucentTerrain;

    public static void onBeforeTranslucentTerrain() {
        inTranslucentTerrain = true;
    }

    public static void onAfterTranslucentTerrain() {
        inTranslucentTerrain = false;
    }
}
