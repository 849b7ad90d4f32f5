package com.milelor.fwip.portal.sp.render;

/**
 * The clip plane that hides what is in front of a portal while its far side is drawn. Plain: no far side is
 * drawn, so nothing enables it; the plane is the state the draw hooks read.
 */
public final class FrontClipping {
    private FrontClipping() {
    }

    /** The clipping state at one moment. */
    public static final class Snapshot {
        public final boolean enabled;
        public final float x, y, z, w;

        Snapshot(boolean enabled, float x, float y, float z, float w) {
            this.enabled = enabled;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }
    }

    private static boolean enabled;
    private static float planeX, planeY, planeZ, planeW;

    public static void setPlane(float x, float y, float z, float w) {
        planeX = x;
        planeY = y;
        planeZ = z;
        planeW = w;
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static Snapshot capture() {
        return new Snapshot(enabled, planeX, planeY, planeZ, planeW);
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
