package com.milelor.fwip.client.render;

import net.minecraft.util.Mth;

/**
 * Easing curves for the client's poses and effects. Each takes a progress {@code t}, 0 at the start and 1 at the
 * end, and gives 0 at the start and 1 at the end unless said otherwise. The polynomial curves do not clamp; callers
 * clamp with {@link #clamp01} or {@link #span} where the progress can run out of range.
 */
public final class Ease {

    private Ease() {
    }

    public static float clamp01(float t) {
        return t < 0.0F ? 0.0F : Math.min(t, 1.0F);
    }

    /** Progress through the window {@code [from, to]} of {@code t}: 0 before it, 1 after it. */
    public static float span(float t, float from, float to) {
        return to <= from ? (t >= to ? 1.0F : 0.0F) : clamp01((t - from) / (to - from));
    }

    /** A hump: 0 at both ends and 1 in the middle. */
    public static float bump(float t) {
        return Mth.sin(clamp01(t) * (float) Math.PI);
    }

    public static float inQuad(float t) {
        return t * t;
    }

    public static float outQuad(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u;
    }

    public static float outCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    public static float inOutCubic(float t) {
        if (t < 0.5F) return 4.0F * t * t * t;
        float u = -2.0F * t + 2.0F;
        return 1.0F - u * u * u / 2.0F;
    }

    /** Runs past 1 before it settles; {@code overshoot} sets how far (0 is a plain cubic). */
    public static float outBack(float t, float overshoot) {
        float u = t - 1.0F;
        return 1.0F + (overshoot + 1.0F) * u * u * u + overshoot * u * u;
    }

    /** Draws back below 0 before it goes; {@code overshoot} sets how far. */
    public static float inBack(float t, float overshoot) {
        return (overshoot + 1.0F) * t * t * t - overshoot * t * t;
    }

    /** Springs past 1 and rings down onto it. */
    public static float outElastic(float t) {
        t = clamp01(t);
        if (t == 0.0F || t == 1.0F) return t;
        return (float) (Math.pow(2.0, -10.0 * t) * Math.sin((t * 10.0 - 0.75) * (2.0 * Math.PI / 3.0))) + 1.0F;
    }

    /** Strength of an impact squash: full at the hit, ringing once the other way, gone at the end. */
    public static float impactSquash(float t) {
        t = clamp01(t);
        float u = 1.0F - t;
        return u * u * Mth.cos(t * 3.0F * (float) Math.PI);
    }
}
