/*
 * Tracks one camera handoff at a time in static fields. prepare records the kind, cell,
 * destination eye and yaw delta, stamps the start tick and arms a one-shot loading-screen skip.
 * tick then marks when the level is ready, and ends the transit once the ease, hold and fade
 * windows (78 ticks in all) have passed. overlayAlpha and easeCamera read this state each frame,
 * and clear drops it.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.config.ClientPrefs;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client state for the camera handoff into and out of the dungeon. The
 * finish waits until the sections around the player's eyes, feet and view
 * are compiled (or the hold runs out), so the picture fades onto geometry
 * instead of an empty gap.
 */
public final class BellyTransitClient {
    static final byte ENTER = 0, EXIT = 1, SPIT = 2;
    static final int EASE_TICKS = 10, HOLD_MAX = 60, FADE_TICKS = 8;
    private static boolean skipNextLoadingScreen;
    private static long skipUntil;

    private BellyTransitClient() {}

    /**
     * -1 matches none of ENTER, EXIT or SPIT; easeCamera gives every kind other than ENTER the
     * exit tilt.
     */
    static byte kind = -1;
    static int cell = -1;
    static @Nullable Vec3 destEye;
    static float yawDelta;
    /**
     * A negative start means idle, and tick, overlayAlpha and easeCamera all return early on it.
     */
    static long startTick = -1_000L;
    static boolean captureWanted;
    static boolean pictureReady;
    static long levelReadyTick = -1L;

    static void prepare(byte k, int c, Vec3 eye, float yaw) {
        kind = k;
        cell = c;
        destEye = eye;
        yawDelta = yaw;
        startTick = BellyClientState.clientTicks;
        skipNextLoadingScreen = true;
        skipUntil = BellyClientState.clientTicks + 100L;
        captureWanted = true;
        pictureReady = false;
        levelReadyTick = -1L;
    }

    /**
     * Consumes the flag whatever the outcome, so one prepare yields at most one skip, and only
     * within 100 ticks of it.
     */
    public static boolean takeSkip() {
        if (!skipNextLoadingScreen) return false;
        skipNextLoadingScreen = false;
        return BellyClientState.clientTicks <= skipUntil;
    }

    static void tick(Minecraft mc) {
        if (startTick < 0 || mc.player == null || mc.level == null) return;
        long age = BellyClientState.clientTicks - startTick;
        if (levelReadyTick < 0) {
            Vec3 eyes = mc.player.getEyePosition();
            // Readiness is not checked during the first three ticks; the third probe is the
            // section eight blocks along the look direction.
            boolean ready = age > 2
                    && built(mc, BlockPos.containing(eyes))
                    && built(mc, mc.player.blockPosition().below())
                    && built(mc, BlockPos.containing(eyes.add(mc.player.getLookAngle().scale(8.0))));
            // If the sections never compile, readiness is forced after 61 ticks.
            if (ready || age > HOLD_MAX) levelReadyTick = BellyClientState.clientTicks;
        }
        // Example: a start at tick 100 resets at tick 179, when age 79 exceeds 78; levelReadyTick
        // is left as is until the next prepare.
        if (age > EASE_TICKS + HOLD_MAX + FADE_TICKS) {
            startTick = -1_000L;
            pictureReady = false;
            captureWanted = false;
        }
    }

    private static boolean built(Minecraft mc, BlockPos pos) {
        // With no level, or a position above or below the build limits, the check counts as built
        // so it cannot hold the fade forever.
        return mc.level == null || mc.level.isOutsideBuildHeight(pos)
                || mc.levelRenderer.isSectionCompiledAndVisible(pos, 0L);
    }

    static float overlayAlpha(float pt) {
        if (!pictureReady || startTick < 0) return 0.0F;
        if (levelReadyTick < 0) return 1.0F;
        // The overlay is opaque until readiness, then fades linearly; 4 ticks later with pt 0, t
        // is 0.5 and alpha is 0.5.
        float t = (BellyClientState.clientTicks - levelReadyTick + pt) / (float) FADE_TICKS;
        return 1.0F - Mth.clamp(t, 0.0F, 1.0F);
    }

    static void easeCamera(FwipClient.CameraAngles angles, float pt) {
        if (startTick < 0) return;
        // The tilt falls from full to zero over 10 ticks; at t 0.5 the smoothstep is 0.5, so ENTER
        // adds 3 × soft degrees of roll.
        float t = (BellyClientState.clientTicks - startTick + pt) / (float) EASE_TICKS;
        if (t >= 1.0F) return;
        float e = 1.0F - smoothstep(Mth.clamp(t, 0.0F, 1.0F));
        float soft = ClientPrefs.Motion.camera(0.35F);
        float roll = kind == ENTER ? 6.0F : -5.0F;
        float pitch = kind == ENTER ? 8.0F : -6.0F;
        angles.roll += roll * e * soft;
        angles.pitch += pitch * e * soft;
    }

    private static float smoothstep(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * kind, cell and levelReadyTick are left stale here; prepare overwrites them.
     */
    static void clear() {
        startTick = -1_000L;
        skipNextLoadingScreen = false;
        captureWanted = false;
        pictureReady = false;
    }
}
