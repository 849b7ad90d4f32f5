package com.milelor.fwip.dart.behavior.absurd.possessed;

import net.minecraft.util.Mth;

/**
 * Easing curves for the possessed building's body and its client poses: progress {@code t} runs 0 to 1, and each
 * curve gives 0 at the start and 1 at the end unless said otherwise. Shared by the entity and its renderers, so the
 * server and the client move it alike.
 */
public final class Ease {

    /** How far the back curves run past their end. */
    private static final float BACK = 1.70158F;

    private Ease() {
    }

    public static float clamp01(float t) {
        return t < 0.0F ? 0.0F : Math.min(t, 1.0F);
    }

    public static float inQuad(float t) {
        return t * t;
    }

    public static float outCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    /** Held at its ends: progress outside 0 to 1 counts as the nearer end. */
    public static float inOutCubic(float t) {
        t = clamp01(t);
        if (t < 0.5F) return 4.0F * t * t * t;
        float u = -2.0F * t + 2.0F;
        return 1.0F - u * u * u / 2.0F;
    }

    /** Runs past 1 before it settles. */
    public static float outBack(float t) {
        float u = t - 1.0F;
        return 1.0F + (BACK + 1.0F) * u * u * u + BACK * u * u;
    }

    /** Draws back below 0 before it goes. */
    public static float inBack(float t) {
        return (BACK + 1.0F) * t * t * t - BACK * t * t;
    }

    /** A wobble of {@code cycles} swings that dies away: 0 at both ends. */
    public static float wobble(float t, float cycles) {
        t = clamp01(t);
        return Mth.sin(t * cycles * 2.0F * (float) Math.PI) * (1.0F - t);
    }
}
