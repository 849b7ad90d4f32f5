package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.Fwip;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The size model the true-size placement is built on: pure functions that
 * bound a size multiplier between the {@link #smallest()}/{@link #largest()}
 * bounds and the {@link #PHYS_MIN_MULTIPLIER} floor, and the max-health factor
 * that goes with it.
 */
public final class PerspectiveSizes {
    private PerspectiveSizes() {}

    /**
     * Id of the modifiers this dart applies.
     */
    public static final Identifier MODIFIER = Fwip.id("perspective");

    /**
     * How small a mob may physically be shrunk (×).
     */
    public static final double PHYS_MIN_MULTIPLIER = 1e-12;

    /**
     * The largest physical extent of a mob (blocks).
     */
    public static final double MAX_EXTENT = 6e7;

    /** Ceiling on the scaled max health. */
    public static final double MAX_HEALTH = 1e38;

    /** Floor on attribute values. */
    public static final double MIN_ATTRIBUTE = 1e-37;

    /** Smallest size when the dart isn't loaded. */
    public static final double SMALLEST = 1e-300;

    /** Largest size when the dart isn't loaded. */
    public static final double LARGEST = 1e300;

    /**
     * Falls back to SMALLEST when no PerspectiveDart instance exists; largest() does the same with
     * LARGEST.
     */
    public static double smallest() {
        PerspectiveDart d = PerspectiveDart.instanceOrNull();
        return d == null ? SMALLEST : d.smallestSize.d();
    }

    public static double largest() {
        PerspectiveDart d = PerspectiveDart.instanceOrNull();
        return d == null ? LARGEST : d.largestSize.d();
    }

    /**
     * Guard a raw scale: non-finite or {@code <= 0} gives the fallback,
     * anything else is clamped into {@code [1e-37, 1e38]}.
     */
    public static double unbounded(double raw, double fallback) {
        // The fallback is returned as is, without this clamp; the bounds match MIN_ATTRIBUTE and
        // MAX_HEALTH.
        if (!Double.isFinite(raw) || raw <= 0.0) return fallback;
        return Math.max(1e-37, Math.min(1e38, raw));
    }

    /**
     * A cumulative size multiplier clamped so the mob's actual scale —
     * {@code mult × other} — lands in {@code [smallest, largest]}. Non-finite /
     * non-positive {@code other} counts as {@code 1}; {@code NaN} gives
     * {@code 1}.
     */
    public static double trueBound(double mult, double other) {
        if (Double.isNaN(mult)) return 1.0;
        // Example: largest 1e300 and other 10 allow at most 1e299.
        double o = other > 0.0 && Double.isFinite(other) ? other : 1.0;
        return Math.max(smallest() / o, Math.min(largest() / o, mult));
    }

    /**
     * The largest multiplier that keeps the mob's unscaled extent, times
     * {@code other}, within {@link #MAX_EXTENT}; never below {@code 1}.
     */
    public static double physMaxMultiplier(LivingEntity e, double other) {
        double scale = Math.max(1e-30, e.getScale());
        // The larger box side divided by the current scale. Example: 0.6 × 1.8 at scale 2 gives
        // 0.9.
        double unscaled = Math.max(1e-6, Math.max(e.getBbWidth(), e.getBbHeight()) / scale);
        // With a huge other the result stays 1, so this bound alone never forces a shrink below
        // 1×.
        return Math.max(1.0, MAX_EXTENT / unscaled / Math.max(1e-30, other));
    }

    /**
     * Bound a cumulative multiplier to {@code [PHYS_MIN_MULTIPLIER,
     * physMaxMultiplier]}; {@code NaN} gives {@code 1}.
     */
    public static double physical(LivingEntity e, double want, double other) {
        if (Double.isNaN(want)) return 1.0;
        return Math.max(PHYS_MIN_MULTIPLIER, Math.min(physMaxMultiplier(e, other), want));
    }

    /**
     * Bound a cumulative multiplier so the scaled max health, taken from the max
     * health without this dart's modifier, stays at most {@code 1e38}. The
     * result is at least {@code 1e-12}; {@code NaN} gives {@code 1}.
     */
    public static double healthFactor(LivingEntity e, double want) {
        if (Double.isNaN(want)) return 1.0;
        AttributeInstance maxHealth = e.getAttribute(Attributes.MAX_HEALTH);
        // 20 is used when the mob has no max-health attribute.
        double unscaledHealth = 20.0;
        if (maxHealth != null) {
            AttributeModifier ours = maxHealth.getModifier(MODIFIER);
            double ourFactor = ours == null ? 1.0 : 1.0 + ours.amount();
            // Takes out this dart's factor 1 + amount. Example: value 100 with amount 4 gives 20.
            unscaledHealth = maxHealth.getValue() / Math.max(Double.MIN_NORMAL, ourFactor);
        }
        // Example: unscaled health 20 allows a factor up to 5e36.
        double hmax = 1e38 / Math.max(1e-37, unscaledHealth);
        return Math.max(1e-12, Math.min(hmax, want));
    }
}
