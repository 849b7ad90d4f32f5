package com.milelor.fwip.client.mind;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;

import org.jspecify.annotations.Nullable;

/**
 * Fades HUD elements out while the player has the Amnesia effect and back in when it ends. Drawing code
 * brackets faded elements with {@link #enter()} / {@link #exit()} and dims colours through
 * {@link #color(int)}; item states are captured with {@link #item(Object)} and their tint read back with
 * {@link #itemColor(Object)}.
 */
public final class HudFade {

    private HudFade() {}

    /** {@code 0.5 s} for a full fade. */
    private static final int FADE_TICKS = 10;

    /** 1 = fully there, 0 = gone. */
    private static float fade = 1.0F;

    private static float fadeO = 1.0F;

    /** Nesting depth of open brackets; 0 = pass-through. */
    private static int depth;

    /** The alpha set by the latest {@link #enter}. */
    private static float frameAlpha = 1.0F;

    /** Captured alpha per item state, keyed by identity. */
    private static final Map<Object, Float> ITEMS = new IdentityHashMap<>();

    private static @Nullable Holder<MobEffect> amnesia;

    static void tick(final Minecraft mc) {
        // The previous value is kept for partial-tick interpolation in alpha().
        fadeO = fade;
        final boolean forgotten = mc.player != null && amnesia() != null
                && mc.player.hasEffect(amnesia());
        final float target = forgotten ? 0.0F : 1.0F;
        // Moves at most 0.1 per tick, so 1 to 0 takes 10 ticks.
        fade += Mth.clamp(target - fade, -1.0F / FADE_TICKS, 1.0F / FADE_TICKS);
    }

    private static @Nullable Holder<MobEffect> amnesia() {
        // Resolved lazily and retried on each call until the Amnesia behavior exists, then cached.
        if (amnesia == null && DartBehaviors.has(DartTypes.AMNESIA)) {
            amnesia = DartBehaviors.get(DartTypes.AMNESIA).effectHolder();
        }
        return amnesia;
    }

    /** This frame's alpha, smoothstepped over the interpolated tick fade. */
    public static float alpha() {
        final float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float a = Mth.lerp(pt, fadeO, fade);
        // Smoothstep 3a² − 2a³: a = 0.5 stays 0.5, a = 0.25 becomes about 0.16.
        return a * a * (3.0F - 2.0F * a);
    }

    /** Opens one bracket; {@code false} = fully faded out, the caller should draw nothing. */
    public static boolean enter() {
        // Fully visible: skips reading the partial tick.
        if (fade >= 1.0F && fadeO >= 1.0F) {
            depth++;
            frameAlpha = 1.0F;
            return true;
        }
        final float a = alpha();
        // Returns false without raising depth, so the caller must not call exit() for it.
        if (a <= 0.01F) return false;
        depth++;
        frameAlpha = a;
        return true;
    }

    public static void exit() {
        // Guarded, so an extra exit() can't drive depth negative.
        if (depth > 0) depth--;
    }

    private static boolean active() {
        // Nested brackets share the alpha of the latest enter().
        return depth > 0 && frameAlpha < 1.0F;
    }

    /** The colour with its alpha scaled by the current fade, or unchanged outside a fading bracket. */
    public static int color(final int argb) {
        if (!active()) return argb;
        // Only the alpha is scaled: alpha 255 at a fade of 0.5 becomes 128.
        return ARGB.color(Math.round(ARGB.alpha(argb) * frameAlpha), argb);
    }

    /** Remember the current fade alpha for this item state. */
    public static void item(final Object itemState) {
        if (!active()) return;
        // The whole map is dropped at more than 512 entries, which loses any tints not yet read.
        if (ITEMS.size() > 512) ITEMS.clear(); // keep the map from growing without bound
        ITEMS.put(itemState, frameAlpha);
    }

    /** The tint captured for this item state (consumed on read), or -1 (opaque white) if none. */
    public static int itemColor(final Object itemState) {
        // Skips the lookup when nothing was captured.
        if (ITEMS.isEmpty()) return -1;
        final Float a = ITEMS.remove(itemState);
        if (a == null) return -1;
        final int c = Math.round(a * 255.0F);
        // All four channels carry the alpha: 0.5 gives 0x80808080, which darkens the item as well
        // as fading it.
        return ARGB.color(c, c, c, c);
    }

    static void clear() {
        fadeO = 1.0F;
        fade = 1.0F;
        depth = 0;
        ITEMS.clear();
    }
}
