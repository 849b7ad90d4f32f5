package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.motion.CameraDart;
import com.milelor.fwip.dart.behavior.absurd.motion.Photo;
import com.milelor.fwip.dart.behavior.absurd.motion.PhotographEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Draws a photograph: a backdrop inside the window, the photographed mobs
 * walking inside it, a white developing wash that fades out, and the printed
 * border in front. Hung photos sit slightly off the wall and show no back;
 * loose ones bob and sway. A rotation eases in over six ticks. While a fresh
 * capture is flattening (eight ticks), the captured body is drawn shrinking
 * from where it stood down onto the photo's ground line instead of the
 * prisoners.
 */
public final class PhotographRenderer extends EntityRenderer<PhotographEntity, PhotographRenderer.State> {

    static final Identifier FRONT = Fwip.id("textures/entity/absurd_motion/photo_front.png");
    static final Identifier BACK = Fwip.id("textures/entity/absurd_motion/photo_back.png");
    static final Identifier[] BACKDROPS = {
            Fwip.id("textures/entity/absurd_motion/photo_backdrop_meadow.png"),
            Fwip.id("textures/entity/absurd_motion/photo_backdrop_desert.png"),
            Fwip.id("textures/entity/absurd_motion/photo_backdrop_snow.png"),
            Fwip.id("textures/entity/absurd_motion/photo_backdrop_cave.png"),
            Fwip.id("textures/entity/absurd_motion/photo_backdrop_nether.png"),
    };

    private static final float WHITE_U = 0.046875f; // a single texel of the front texture, stretched over the wash

    public static final class State extends EntityRenderState {
        Direction facing = Direction.NORTH;
        boolean hung;
        float size = 2;
        int backdrop;
        int rot;
        float roll;
        float bob;
        float sway;
        float develop;
        float age;
        long now;
        float pt;
        int walkTime = 20;
        final List<Photo.View> prisoners = new ArrayList<>();
        PhotoClient.Capture capture; // the captured body while flattening, null otherwise
    }

    public PhotographRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PhotographEntity photo, State state, float a) {
        super.extractRenderState(photo, state, a);
        state.facing = photo.facing();
        state.hung = photo.hung();
        state.size = photo.size();
        // floorMod keeps the index inside BACKDROPS even for negative or oversized values, e.g. -1
        // picks the last backdrop and 5 wraps to the first.
        state.backdrop = Math.floorMod(photo.backdrop(), BACKDROPS.length);
        state.age = photo.tickCount + a;
        state.pt = a;
        long now = photo.level().getGameTime();
        state.now = now;
        // Game time masked to 30 bits plus one, so the stamp is always between 1 and 2^30 and
        // never 0. turnedAt and takenAt are compared against it, so their differences are only
        // meaningful if they come from the same masked clock.
        int stamp = (int) (now & 0x3fffffffL) + 1;
        int rot = photo.rotation();
        // rot & 3 keeps the quarter-turn count in 0..3 for the left/right flip. The roll below
        // uses the unmasked count.
        state.rot = rot & 3;
        float roll = rot * 90f;
        int turned = photo.turnedAt();
        if (turned != 0) {
            // t runs from 0 to 1 over six ticks after the turn; three ticks in, t is 0.5.
            float t = (stamp - turned + a) / 6f;
            if (t < 1) {
                // eases from the previous quarter turn into the current one
                roll = (rot - 1) * 90f + 90f * MotionDraw.easeOutBack(Math.max(0f, t));
            }
        }
        state.roll = roll;
        state.bob = state.hung ? 0 : Mth.sin(state.age * 0.08f) * 0.05f;
        state.sway = state.hung ? 0 : Mth.sin(state.age * 0.05f + 1.3f) * 2.5f;
        int taken = photo.takenAt();
        int develop = CameraDart.get().developTime.i();
        // 1 at capture, falling linearly to 0 over developTime ticks. With developTime 40, ten
        // ticks after takenAt gives 0.75. A developTime of 0 or less, or a takenAt of 1 or less,
        // means no wash.
        state.develop = develop > 0 && taken > 1 ? 1f - Mth.clamp((stamp - taken + a) / develop, 0f, 1f) : 0f;
        state.walkTime = CameraDart.get().walkTime.i();
        // The state object can be reused between frames, so the list is emptied first; otherwise
        // last frame's prisoners would pile up.
        state.prisoners.clear();
        state.prisoners.addAll(PhotoClient.views(photo.getId()));
        state.capture = PhotoClient.capture(photo.getId());
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int light = state.lightCoords;
        float s = state.size;
        float off = state.hung ? 0.02f : 0; // off the wall while it hangs
        poseStack.pushPose();
        poseStack.rotateDegrees(Axis.YP, -state.facing.toYRot());
        poseStack.translate(0, state.bob, 0);
        // The sway and roll pivot on the photo's centre: lift by half the size, rotate, then drop
        // back. Without this it would turn about its bottom edge.
        poseStack.translate(0, s * 0.5f, 0);
        if (state.sway != 0) poseStack.rotateDegrees(Axis.YP, state.sway);
        poseStack.rotateDegrees(Axis.ZP, -state.roll);
        poseStack.translate(0, -s * 0.5f, 0);

        float x0 = -s * 0.5f, x1 = s * 0.5f;
        // The window sits 2/32 in from the sides and top, and its bottom is at 8/32 of the height.
        // For size 2 that is x from -0.875 to 0.875 and y from 0.5 to 1.875.
        float wx0 = x0 + s * 2 / 32f, wx1 = x0 + s * 30 / 32f; // the window inside the border
        float wy1 = s - s * 2 / 32f, wy0 = s - s * 24 / 32f;

        // backdrop behind the window
        Identifier backdrop = BACKDROPS[state.backdrop];
        // Layer depths in front of the photo: backdrop 0.003, mobs 0.013, wash 0.022, border
        // 0.026, back -0.002. Keep this order or the layers will cover each other.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(backdrop),
                (pose, buffer) -> MotionDraw.faceZ(buffer, pose, wx0, wy0, wx1, wy1, off + 0.003f, 0, 0, 1, 1, -1, light, false));

        float winW = wx1 - wx0, winH = wy1 - wy0;
        // Ground is 6/22 of the window height above its bottom. For size 2: 0.5 + 1.375 × 6/22 =
        // 0.875.
        float ground = wy0 + winH * 6f / 22f; // the ground line inside the window

        PhotoClient.Capture cap = state.capture;
        // The eight-tick span here must match the one in drawCapture, or a frame could draw
        // neither the capture nor the prisoners.
        boolean flattening = cap != null && state.now - cap.start() + state.pt < 8f;

        if (flattening) {
            // the captured body shrinking and dropping onto the ground line for 8 ticks
            drawCapture(state, cap, poseStack, collector, light, (wx0 + wx1) * 0.5f, ground, winW, winH, off);
        } else {
            // the photographed mobs walking inside the window
            for (Photo.View v : state.prisoners) {
                PrisonerLooks.Look look = PrisonerLooks.get(v.mob());
                // Mobs that couldn't be built have no look and are skipped.
                if (look == null) continue;
                drawPrisoner(state, v, look, poseStack, collector, light, (wx0 + wx1) * 0.5f, ground,
                        winW, winH, off + 0.013f);
            }
        }

        if (state.develop > 0.01f) {
            // Wash alpha follows develop; at 0.5 it is 127.
            int wash = ARGB.color(Mth.floor(255f * state.develop), 255, 255, 255); // white developer wash
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(FRONT),
                    (pose, buffer) -> MotionDraw.faceZ(buffer, pose, wx0, wy0, wx1, wy1, off + 0.022f, WHITE_U, WHITE_U, WHITE_U, WHITE_U, wash, light, false));
        }

        // the printed border in front of the window
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(FRONT),
                (pose, buffer) -> MotionDraw.faceZ(buffer, pose, x0, 0, x1, s, off + 0.026f, 0, 0, 1, 1, -1, light, false));
        // A hung photo shows only its front, so the back face is drawn just while loose.
        if (!state.hung) {
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(BACK),
                    (pose, buffer) -> MotionDraw.faceZ(buffer, pose, x0, 0, x1, s, -0.002f, 0, 0, 1, 1, -1, light, true));
        }

        poseStack.popPose();
    }

    private static void drawPrisoner(State state, Photo.View v, PrisonerLooks.Look look, PoseStack poseStack,
                                     SubmitNodeCollector collector, int light, float cx, float ground,
                                     float winW, float winH, float z) {
        // The mob fits within 62% of the window height and 46% of its width. The 0.3 floor stops
        // tiny or zero sizes from blowing up the scale. Height 1.8 and width 0.9 in a 1.75 × 1.375
        // window gives min(0.474, 0.894) = 0.474.
        float fit = Math.min(0.62f * winH / Math.max(0.3f, look.height), 0.46f * winW / Math.max(0.3f, look.width));
        float halfW = look.width * fit * 0.5f + look.slack * fit;
        // How far the centre may swing and still keep the body 0.03 inside the window edge; 0 when
        // the mob already fills it.
        float amp = Math.max(0f, winW * 0.5f - halfW - 0.03f);

        // The low 16 bits of the seed spread mobs across the walk cycle, so they don't move in
        // step.
        float phase = ((v.seed() & 0xffff) / 65535f) * Mth.TWO_PI;
        float t = state.age;
        float x = amp * Mth.sin(t * 0.035f + phase);
        float dx = Mth.cos(t * 0.035f + phase);
        // Speed follows the cosine, so the walk animation slows at the turning points.
        float speed = Math.abs(dx) * 0.55f;
        float now = state.now + state.pt;
        // A centre at ±edge puts the whole body just outside the window.
        float edge = winW * 0.5f + halfW;
        // The minimum of 1 keeps the divisions below away from zero.
        int walk = Math.max(1, state.walkTime);
        int flip = state.rot == 2 ? -1 : 1; // half a turn swaps left and right
        int leave = v.leaveSide() * flip;
        int enter = v.enterSide() * flip;
        // Leaving takes precedence over entering; once leaving, the mob stays at the edge after k
        // reaches 1.
        if (leave != 0) {
            // walking out of the frame on its leaving side
            float k = MotionDraw.smooth((now - v.leavingAt()) / walk);
            x = Mth.lerp(k, x, leave * edge);
            dx = leave;
            speed = 0.6f;
        } else if (enter != 0 && now - v.enteredAt() < walk) {
            // walking in from its entering side
            float k = MotionDraw.smooth((now - v.enteredAt()) / walk);
            x = Mth.lerp(k, enter * edge, x);
            dx = -enter;
            speed = 0.6f;
        }
        // ±65 degrees matches the yaw that PrisonerLooks.profile measures widths at.
        float yaw = dx >= 0 ? -65 : 65;

        poseStack.pushPose();
        poseStack.translate(cx + x, ground, z);
        // Depth is scaled to 5% so the mob lies flat in the photo.
        poseStack.scale(fit, fit, fit * 0.05f);
        PrisonerLooks.submit(look, poseStack, collector, light, yaw, t * 0.4f, speed, t);
        poseStack.popPose();
    }

    private static void drawCapture(State state, PhotoClient.Capture cap, PoseStack poseStack,
                                    SubmitNodeCollector collector, int light, float cx, float ground,
                                    float winW, float winH, float off) {
        float k = Mth.clamp((state.now - cap.start() + state.pt) / 8f, 0f, 1f);
        if (k >= 1f) return; // landed — nothing left to draw
        float e = MotionDraw.smooth(k);
        float fit = Math.min(0.62f * winH / Math.max(0.3f, cap.height()), 0.46f * winW / Math.max(0.3f, cap.width()));
        float scale = Mth.lerp(e, 1f, fit);        // full size where it stood, down to the fitted, flat scale
        float depth = Mth.lerp(e, 1f, fit * 0.05f);
        // start at the captured feet height relative to the photo, then meet the ground line
        float y = Mth.lerp(e, (float) (cap.feetY() - state.y) - state.bob, ground);
        poseStack.pushPose();
        // Depth slides from 0.4 in front of the photo back to the 0.013 prisoner layer.
        poseStack.translate(cx, y, off + Mth.lerp(e, 0.4f, 0.013f));
        poseStack.scale(scale, scale, depth);
        PrisonerLooks.submitState(cap.state(), poseStack, collector, light);
        poseStack.popPose();
    }

}
