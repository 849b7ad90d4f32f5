/*
 * Draws a track marker as textured boxes cut from one texture: three sleepers, two rails, a corner
 * post, and a flag on that post that swings down once the marker has been passed.
 * extractRenderState copies the marker's yaw and turns its passedAt stamp into a drop value, which
 * stays 0 until the marker is passed and eases over eight ticks. submit rotates everything by that
 * yaw, then draws the flag in a nested pose pivoted at the post top.
 */
package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.motion.TrackMarkerEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class TrackMarkerRenderer extends EntityRenderer<TrackMarkerEntity, TrackMarkerRenderer.State> {

    static final Identifier TEX = Fwip.id("textures/entity/absurd_motion/track_marker.png");

    private static final float[] RAIL_TOP = MotionDraw.px(0, 0, 16, 1, 16, 16);
    private static final float[] RAIL_SIDE = MotionDraw.px(0, 1, 16, 2, 16, 16);
    private static final float[] RAIL_BOTTOM = MotionDraw.px(0, 2, 16, 3, 16, 16);
    private static final float[] SLEEPER_TOP = MotionDraw.px(0, 4, 8, 6, 16, 16);
    private static final float[] SLEEPER_SIDE = MotionDraw.px(0, 6, 8, 7, 16, 16);
    private static final float[] POST = MotionDraw.px(12, 4, 14, 12, 16, 16);
    private static final float[] POST_FOOT = MotionDraw.px(12, 12, 14, 13, 16, 16);
    private static final float[] FLAG_RED = MotionDraw.px(0, 8, 5, 12, 16, 16);
    private static final float[] FLAG_GREEN = MotionDraw.px(6, 8, 11, 12, 16, 16);

    public static final class State extends EntityRenderState {
        float yaw;
        float drop;    // 0 until passed, then eases to 1; green past halfway
    }

    public TrackMarkerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(TrackMarkerEntity marker, State state, float a) {
        super.extractRenderState(marker, state, a);
        state.yaw = marker.getYRot();
        int passed = marker.passedAt();
        if (passed == 0) {
            state.drop = 0;
        } else {
            long now = marker.level().getGameTime();
            // Uses the same tick stamp as PhotographRenderer: game time masked to 30 bits, plus
            // one. For example, with passed 100, stamp 104 and a 0.5, t = 4.5 / 8 = 0.5625.
            float t = ((int) (now & 0x3fffffffL) + 1 - passed + a) / 8f;
            // At t >= 1 the value snaps to exactly 1, so the easing's overshoot never sticks. The
            // inner max keeps t from going below zero, and the outer max floors the eased result
            // at 0.
            state.drop = t >= 1f ? 1f : Math.max(0f, MotionDraw.easeOutBack(Math.max(0f, t)));
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.lightCoords;
        float drop = state.drop;

        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, -state.yaw);

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TEX), (pose, b) -> {
            int white = 0xFFFFFFFF;
            // Three sleepers at z = -0.34, 0 and 0.34, each 0.14 deep and 0.9 wide.
            for (int i = -1; i <= 1; i++) {
                float z = i * 0.34f;
                MotionDraw.box(b, pose, -0.45f, 0, z - 0.07f, 0.45f, 0.06f, z + 0.07f,
                        SLEEPER_TOP, SLEEPER_SIDE, SLEEPER_SIDE, white, light);
            }
            // The two rails sit at x = ±0.26 and run the full length from -0.5 to 0.5, resting on
            // the sleeper tops at height 0.06.
            for (int s = -1; s <= 1; s += 2) {
                float x = s * 0.26f;
                MotionDraw.box(b, pose, x - 0.035f, 0.06f, -0.5f, x + 0.035f, 0.12f, 0.5f,
                        RAIL_TOP, RAIL_SIDE, RAIL_BOTTOM, white, light);
            }
            // The post stands in the +x/+z corner and rises to 0.58.
            MotionDraw.box(b, pose, 0.4f, 0, 0.4f, 0.46f, 0.58f, 0.46f,
                    POST_FOOT, POST, POST_FOOT, white, light);
        });

        // the flag swings down once passed: red at first, green past halfway
        poseStack.pushPose();
        // Pivot at the post's centre, just below its top.
        poseStack.translate(0.43f, 0.52f, 0.43f);
        // easeOutBack can push drop past 1 while settling. The 1.2 cap limits that swing to 72°,
        // and the flag rests at 60°.
        poseStack.rotateDegrees(Axis.ZP, -60f * Mth.clamp(drop, 0f, 1.2f));
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TEX), (pose, b) -> {
            float[] uv = drop > 0.5f ? FLAG_GREEN : FLAG_RED;
            MotionDraw.box(b, pose, -0.28f, -0.05f, -0.01f, 0f, 0.08f, 0.01f,
                    uv, uv, uv, 0xFFFFFFFF, light);
        });
        poseStack.popPose();

        poseStack.popPose();
    }
}
