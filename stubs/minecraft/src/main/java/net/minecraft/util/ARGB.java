// Stand-in for Minecraft's ARGB: only what this mod calls.
package net.minecraft.util;

/** Packed 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Rounds each channel, so 0.5 gives 128 here; Minecraft floors, giving 127.
     */
    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(Math.round(alpha * 255.0F), Math.round(red * 255.0F), Math.round(green * 255.0F), Math.round(blue * 255.0F));
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    /**
     * Rounds here too; Minecraft floors.
     */
    public static int white(float alpha) {
        return color(Math.round(alpha * 255.0F), 0xFFFFFF);
    }

    public static int black(int alpha) {
        return color(alpha, 0);
    }

    /** Each channel multiplied, as fractions of 255. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }
}
