package com.milelor.fwip.portal.sp.render;

/**
 * A clip plane applied to every draw of a pass. Plain: no pass arms it; the plane is the state the draw hooks
 * read.
 */
public final class FullPipelineClipState {
    private FullPipelineClipState() {
    }

    private static boolean armed;
    private static float planeX, planeY, planeZ, planeW;

    public static void arm(float x, float y, float z, float w) {
        planeX = x;
        planeY = y;
        planeZ = z;
        planeW = w;
        armed = true;
    }

    public static void disarm() {
        armed = false;
    }

    public static boolean isArmed() {
        return armed;
    }

    public static float getPlaneX() {
        return planeX;
    }

    public static float getPlaneY() {
        return planeY;
    }

    public static float getPlaneZ() {
        return planeZ;
    }

    public static float getPlaneW() {
        return planeW;
    }
}
