package com.milelor.fwip.client.body1;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * While sneezing, the entity's head pitches through a keyed curve and the local player's
 * camera gets a matching kick. The animation is driven by the entity visual's start time
 * and elapsed ticks.
 */
public final class SneezeClient {
    private SneezeClient() {}

    /** {tick, pitch offset} over the 30-tick sneeze; wind-up, then the burst, then settle. */
    private static final float[][] HEAD = {
            {0, 0}, {3, -10}, {6, -7}, {9, -15}, {12, -11},
            {17, -38}, {20, -44},              // the snap
            {21, 30}, {23, 22}, {27, -5}, {30, 0}  // overshoot and settle back
    };
    private static final float[][] CAMERA = {
            {0, 0}, {3, -3}, {9, -5}, {17, -11}, {20, -13},
            {21, 16}, {24, 7}, {30, 0}
    };
    private static final float LENGTH = 30.0f;

    /** The sneeze's age, or negative when not sneezing. */
    private static float elapsed(Entity e, float partialTick) {
        int start = ClientState.visual(e, "fwip:sneeze");
        if (start == 0 || e.level() == null) return -1;
        // Masking keeps the time inside the non-negative int range that start is compared against.
        // A start of 0 means no sneeze is playing.
        long now = e.level().getGameTime() & 0x7FFF_FFFFL;
        float t = (now - start) + partialTick;
        // Ages outside 0..LENGTH read as not sneezing, so the pose and the camera stop after 30
        // ticks.
        return t < 0 || t > LENGTH ? -1 : t;
    }

    /** Curve through {time, value} keys, smoothstep'd between them. */
    static float sample(float[][] keys, float t) {
        // Keys must be sorted by time. Times before the first key or after the last key hold the
        // end values. The 0.001 floor avoids dividing by zero on duplicate times. For HEAD at
        // t=18.5, f is 0.5 and stays 0.5 after smoothing, giving -41.
        if (t <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float f = (t - keys[i - 1][0]) / Math.max(0.001f, keys[i][0] - keys[i - 1][0]);
                f = f * f * (3 - 2 * f);
                return Mth.lerp(f, keys[i - 1][1], keys[i][1]);
            }
        }
        return keys[keys.length - 1][1];
    }

    /** Model pose: pitch the sneezing entity's head along the curve, with a quick shake
     * just before the burst. */
    public static void extract(Entity entity, EntityRenderState state, float partialTick) {
        if (!(state instanceof LivingEntityRenderState ls)) return;
        float t = elapsed(entity, partialTick);
        if (t < 0) return;
        float offset = sample(HEAD, t);
        // The shake runs only in the wind-up window 17..20 and adds at most ±1.8 degrees.
        if (t >= 17 && t < 20) offset += (float) Math.sin(t * 9) * 1.8f;  // the shake
        ls.xRot = Mth.clamp(ls.xRot + offset, -90, 90);
    }

    /** First-person camera kick for the local player's own sneeze, scaled by the motion
     * preference. */
    public static void camera(FwipClient.CameraAngles angles, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float t = elapsed(mc.player, partialTick);
        if (t < 0) return;
        float scale = Body1Access.camera(0.3f);
        angles.pitch = Mth.clamp(angles.pitch + sample(CAMERA, t) * scale, -90, 90);
        if (t >= 20 && t < 27) {  // decaying roll wobble after the burst
            // Decay falls from 1 at t=20 to 0 at t=27, so the wobble fades out to nothing.
            float decay = 1 - (t - 20) / 7;
            angles.roll += (float) Math.sin((t - 20) * 5) * 3.5f * decay * scale;
        }
    }
}
