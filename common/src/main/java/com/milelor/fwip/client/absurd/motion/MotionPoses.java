package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelPoseHooks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.jspecify.annotations.Nullable;

/**
 * Client pose extensions for the absurd-motion behaviors: the animated body
 * turn (rotation about the render state's Z axis toward -90, 90 or 180
 * degrees), the settle squash-bounce, and the grabbing arm pose.
 */
final class MotionPoses {
    private MotionPoses() {}

    /** Ticks for one turn animation. */
    private static final int TURN_TICKS = 6;
    private static final int SETTLE_TICKS = 8;

    /** Turn animation state per entity id (from/to/since). */
    private static final class Turn {
        float from;
        float to;
        long since;
    }

    /**
     * Keyed by entity id. Entries stay while a turn is active or held, until it returns upright or
     * clear() runs.
     */
    private static final Map<Integer, Turn> TURNS = new HashMap<>();

    static void init() {
        ModelPoseHooks.addBodyTransform(MotionPoses::body);
        ModelPoseHooks.addPartPose((model, bones, state, visual) -> {
            // Grabbing: raise the grabbing arm forward, following the head:
            // pitch = head pitch - 110 deg (15 deg more when crouching).
            int hand = ClientState.visual(visual.id, "fwip:perspective_grabbing");
            if (hand != 0 && model instanceof HumanoidModel<?> hm) {
                boolean right;
                if (state instanceof HumanoidRenderState hs) {
                    // Map the hand onto the model's right/left arm via mainArm.
                    HumanoidArm main = hs.mainArm;
                    // hand 1 selects the main arm and any other nonzero value the other arm.
                    // Without a humanoid state, 1 means right.
                    right = (hand == 1) == (main == HumanoidArm.RIGHT);
                } else {
                    right = hand == 1;
                }
                boolean crouch = state instanceof HumanoidRenderState hs1 && hs1.isCrouching;
                // Radians clamped to -2.4..3.3. Example: head pitch -30 degrees standing gives
                // -140 degrees (≈ -2.44 rad), which is clamped to -2.4.
                float x = Mth.clamp(hm.head.xRot - 110f * ((float) Math.PI / 180f)
                        - (crouch ? 15f * ((float) Math.PI / 180f) : 0f), -2.4f, 3.3f);
                if (right) {
                    hm.rightArm.xRot = x;
                    hm.rightArm.yRot = hm.head.yRot - 15f * ((float) Math.PI / 180f);
                } else {
                    hm.leftArm.xRot = x;
                    hm.leftArm.yRot = hm.head.yRot + 15f * ((float) Math.PI / 180f);
                }
            }
        });
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // With no level, time reads as 0.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    private static float pt() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    private static void body(LivingEntityRenderState state, @Nullable EntityVisual visual, PoseStack ps) {
        if (visual == null) {
            return;
        }
        int turned = ClientState.visual(visual.id, "fwip:camera_turned");
        Turn turn = TURNS.get(visual.id);
        // Also entered when turned is 0 but a Turn exists, so the return-to-upright animation
        // still plays.
        if (turned != 0 || turn != null) {
            turned(state, visual.id, turned, turn, ps);
        }
        int settle = ClientState.visual(visual.id, "fwip:perspective_settle");
        if (settle != 0) {
            settle(state, settle, ps);
        }
    }

    private static void turned(LivingEntityRenderState state, int id, int turned, @Nullable Turn turn, PoseStack ps) {
        // 1 maps to -90, 2 to 180, 3 to 90; any other value means upright.
        float target = turned == 2 ? 180f : turned == 1 ? -90f : turned == 3 ? 90f : 0f;
        long now = now();
        if (turn == null) {
            turn = new Turn();
            turn.from = 0f;
            turn.to = target;
            turn.since = now;
            TURNS.put(id, turn);
        } else if (turn.to != target) {
            float t = Mth.clamp((now - turn.since + pt()) / (float) TURN_TICKS, 0f, 1f);
            float cur = MotionDraw.easeOutBack(t);
            turn.from = Mth.lerp(cur, turn.from, turn.to);
            turn.to = target;
            turn.since = now;
        }
        float t = Mth.clamp((now - turn.since + pt()) / (float) TURN_TICKS, 0f, 1f);
        // Once finished, hold the target exactly instead of the eased curve.
        float c = t >= 1f ? 1f : MotionDraw.easeOutBack(t);
        float angle = Mth.lerp(c, turn.from, turn.to);
        // Entries are dropped only once a return to upright finishes. The transform is skipped
        // since the angle is then exactly 0.
        if (t >= 1f && target == 0f) {
            TURNS.remove(id);
            return;
        }
        // Near-zero angles skip the transform entirely.
        if (Math.abs(angle) < 0.01f) {
            return;
        }
        // Rotate about the middle of the bounding box height (the origin sits
        // at the feet), lowering the pivot toward half the width as the body
        // tips sideways; near upside-down the full half-height pivot is kept.
        float scale = Math.max(0.001f, state.scale);
        float h = state.boundingBoxHeight / scale;
        float w = state.boundingBoxWidth / scale;
        float sin = Math.abs(Mth.sin(angle * ((float) Math.PI / 180f)));
        float fade = Math.abs(angle) > 135f ? 0f : 1f;
        // Worked example with h = 1.8, w = 0.6: at ±90 the pivot is 0.9 - 0.6 * 1 = 0.3 (half the
        // width). Past 135 degrees fade is 0, so the pivot stays at 0.9.
        ps.translate(0f, h * 0.5f - (h * 0.5f - w * 0.5f) * sin * fade, 0f);
        ps.rotateDegrees(Axis.ZP, angle);
        ps.translate(0f, -h * 0.5f, 0f);
    }

    private static void settle(LivingEntityRenderState state, int stamp, PoseStack ps) {
        long now = now();
        // The stamp is compared against the low 30 bits of game time plus one.
        float age = ((int) (now & 0x3fff_ffffL) + 1 - stamp + pt()) / (float) SETTLE_TICKS;
        if (age < 0f || age >= 1f) {
            return;
        }
        // One damped squash-stretch bounce.
        float bounce = Mth.sin(age * (float) Math.PI * 2f) * (1f - age) * 0.16f;
        ps.scale(1f + bounce * 0.6f, 1f - bounce, 1f + bounce * 0.6f);
    }

    static void clear() {
        TURNS.clear();
    }
}
