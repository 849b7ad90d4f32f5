/*
 * Keeps a living entity's render scale within bounds read from PerspectiveDart.Client settings.
 */
package com.milelor.fwip.client;

import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class RenderScales {
    private RenderScales() {}

    /** Clamps the render scale to the configured [min, max] bounds; NaN becomes 1. */
    public static void clamp(LivingEntityRenderState s) {
        float v = s.scale;
        float lo = (float) PerspectiveDart.Client.RENDER_SCALE_MIN.d();
        float hi = (float) PerspectiveDart.Client.RENDER_SCALE_MAX.d();
        // NaN fails both comparisons and falls through; with bounds 0.5 and 2, a scale of 3
        // becomes 2.
        if (v >= lo && v <= hi) return;
        s.scale = Float.isNaN(v) ? 1f : Math.max(lo, Math.min(hi, v));
    }
}
