package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.portal.FwipPortalClient;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;
import com.milelor.fwip.portal.ip.IPGlobal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the wrong door (or trapdoor) as a textured frame plus a swinging panel, all
 * through translucent entity geometry oriented by the door frame's basis.
 *
 * <p>The frame kind decides whether back faces are drawn and whether the shape is a
 * door or a trapdoor. While the doorway shows a live portal view, the closed plane
 * inside the frame is left out.
 */
public final class WrongDoorRenderer extends EntityRenderer<WrongDoorEntity, WrongDoorRenderer.State> {
    // Three designs per texture set; the door's design index picks one.
    private static final Identifier[] FRAME = {
        Fwip.id("textures/entity/absurd_motion/wrong_door_frame_0.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_door_frame_1.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_door_frame_2.png"),
    };
    private static final Identifier[] PANEL = {
        Fwip.id("textures/entity/absurd_motion/wrong_door_panel_0.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_door_panel_1.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_door_panel_2.png"),
    };
    private static final Identifier[] HATCH_FRAME = {
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_frame_0.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_frame_1.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_frame_2.png"),
    };
    private static final Identifier[] HATCH_PANEL = {
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_panel_0.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_panel_1.png"),
        Fwip.id("textures/entity/absurd_motion/wrong_trapdoor_panel_2.png"),
    };

    /** The door panel's hinge line, as a local X. */
    static final float HINGE = -0.375f;
    /** The trapdoor lid's hinge line, as a local Y. */
    static final float LID_HINGE = 0.9375f;
    /**
     * Fully open angles in degrees.
     */
    private static final float DOOR_SWING = 110f;
    private static final float LID_SWING = 100f;
    /** Ticks the fling takes to reach its peak before the damped settle. */
    static final float FLING_OUT = 2.5f;

    public WrongDoorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(WrongDoorEntity entity, Frustum culler,
                                double camX, double camY, double camZ, float partialTicks) {
        // This door is not drawn in a view the portal client reports it owns the far end of.
        if (FwipPortalClient.ownsFarEndOfCurrentView(entity)) {
            return false;
        }
        // A point box grown by 2.4 each way covers the 2-tall shape and its swung panel in any
        // orientation the basis gives it.
        return culler.isVisible(new AABB(entity.position(), entity.position()).inflate(2.4));
    }

    @Override
    public void extractRenderState(WrongDoorEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        DoorFrame f = entity.frame();
        state.kind = f.kind();
        // floorMod keeps the index in 0..2 even for a negative design (-1 gives 2). All four
        // texture arrays must have FRAME's length.
        state.design = Math.floorMod(entity.design(), FRAME.length);
        Vec3 n = f.normal();
        Vec3 u = f.up();
        Vec3 r = f.right();
        // JOML takes these 16 values column by column, so local X maps to right, Y to up and Z to
        // the frame normal.
        state.basis.set(
            (float) r.x, (float) r.y, (float) r.z, 0f,
            (float) u.x, (float) u.y, (float) u.z, 0f,
            (float) n.x, (float) n.y, (float) n.z, 0f,
            0f, 0f, 0f, 1f);
        state.origin = new Vec3(state.x, state.y, state.z);
        long now = entity.level().getGameTime();
        // The same wrapped stamp is built in angle(); the two must stay alike so stamps subtract
        // cleanly. Adding 1 keeps 0 free to mean "not set" for the open, shut, fling and fade
        // stamps.
        int nowStamp = (int) (now & 0x3fffffffL) + 1; // wrapped game-time stamp, never 0
        float age = entity.tickCount + partialTicks;
        // The door grows in over 6 ticks; values below 0 are clamped.
        state.appear = age >= 6f
            ? 1f
            : Math.max(0f, MotionDraw.easeOutBack(age / 6f));
        state.open = angle(entity, partialTicks);
        int fade = entity.fadeAt();
        // The fade runs 12 ticks from fadeAt: 6 ticks in, alpha is 0.5.
        state.alpha = fade == 0
            ? 1f
            : 1f - Mth.clamp((nowStamp - fade + partialTicks) / 12f, 0f, 1f);
        // The doorway shows a portal view only when linked, not fading, fully appeared,
        // and portal rendering is enabled.
        state.portal = entity.link() >= 0
            && fade == 0
            && state.appear >= 1f
            && IPGlobal.renderMode != IPGlobal.RenderMode.none;
    }

    /** This frame's panel/lid swing in degrees. */
    static float angle(WrongDoorEntity entity, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        // Without a client level the stamp is 0, so no stored stamp has been reached yet.
        int nowStamp = mc.level == null ? 0 : (int) (mc.level.getGameTime() & 0x3fffffffL) + 1;
        return swing(entity.openedAt(), entity.shutAt(), entity.flingAt(), nowStamp, partialTicks,
            entity.frame().kind().trapdoor() ? LID_SWING : DOOR_SWING);
    }

    /**
     * Must stay in step with the limits chosen in angle().
     */
    static float maxSwing(boolean trapdoor) {
        return trapdoor ? LID_SWING : DOOR_SWING;
    }

    /**
     * The swing angle: opening eases out over 4 ticks with an overshoot, closing eases
     * back over 4 ticks followed by a small latch bump, and a fling overrides both.
     * {@code 0} while never opened.
     */
    static float swing(int opened, int shut, int flingAt, int nowStamp, float pt, float max) {
        float now = nowStamp + pt;
        // A fling after the last shut takes over the whole swing.
        if (flingAt != 0 && flingAt > shut && now >= flingAt && (opened <= shut || opened >= flingAt - 1)) {
            return fling(now - flingAt, max);
        }
        if (opened == 0) {
            return 0f;
        }
        if (opened > shut) { // open: the panel grows over ~4 ticks, then holds open
            float t = nowStamp - opened + pt;
            float a = t < 4f ? max * MotionDraw.easeOutBack(Math.max(0f, t) / 4f) : max;
            // A fling while already open adds a damped wobble.
            if (flingAt > opened && now >= flingAt) {
                float s = now - flingAt;
                // The wobble starts at 9 degrees and decays by e^-0.5 each tick; one tick in it
                // adds about 9 * 0.61 * 0.81 ≈ 4.4 degrees.
                a += 9f * (float) Math.exp(-0.5f * s) * Mth.sin(2.2f * s);
            }
            return a;
        }
        float t = nowStamp - shut + pt;
        if (t < 4f) {
            return max * (1f - MotionDraw.smooth(Math.max(0f, t) / 4f)); // closing
        }
        if (t < 6f) {
            // One full sine cycle over ticks 4 to 6: up to +5 degrees at 4.5, down to -5 at 5.5,
            // then back to 0.
            return 5f * Mth.sin((t - 4f) * Mth.PI); // the latch bump
        }
        return 0f;
    }

    /**
     * The fling: a fast swing out to 16% past {@code max} over {@link #FLING_OUT} ticks,
     * then a damped oscillation settling at {@code max}.
     */
    static float fling(float t, float max) {
        if (t <= 0f) {
            return 0f;
        }
        float over = max * 0.16f;
        // 2.5 must match FLING_OUT, or the two branches stop meeting. At t = 2.5 both give max +
        // over; for a door that is 110 + 17.6 = 127.6 degrees.
        if (t < 2.5f) {
            // Cubic ease-out: at t = 1.25, u = 0.5, so 127.6 * 0.875 ≈ 111.7 degrees.
            float u = 1f - t / 2.5f;
            return (max + over) * (1f - u * u * u);
        }
        float u = t - FLING_OUT;
        return max + over * (float) Math.exp(-0.55f * u) * Mth.cos(1.6f * u);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.alpha <= 0.01f || state.appear <= 0.01f) {
            return;
        }
        int light = state.lightCoords;
        // A white tint that carries only the fade; alpha 0.5 gives 127.
        int base = ARGB.color(Mth.floor(255f * state.alpha), 255, 255, 255);
        boolean free = !state.kind.painted();      // free-standing kinds also get back faces
        boolean hatch = state.kind.trapdoor();
        // While a portal view is shown, the closed plane inside the frame is skipped.
        boolean view = state.portal;

        poseStack.pushPose();
        poseStack.mulPose(state.basis);
        // Appear and fade share one scale, taken about the shape's centre height.
        float s = state.appear * (0.85f + 0.15f * state.alpha);
        // Centre height: the door is 2 tall and the trapdoor 1.
        float mid = hatch ? 0.5f : 1f;
        poseStack.translate(0f, mid, 0f);
        poseStack.scale(s, s, 1f);
        poseStack.translate(0f, -mid, 0f);

        if (hatch) {
            submitTrapdoor(state, poseStack, collector, base, light, free, view);
        } else {
            submitDoor(state, poseStack, collector, base, light, free, view);
        }
        poseStack.popPose();
    }

    /**
     * The door: two jambs and a lintel, an optional closed plane between them, and a
     * panel swinging about {@link #HINGE}.
     */
    private static void submitDoor(State state, PoseStack poseStack, SubmitNodeCollector collector,
                                   int base, int light, boolean free, boolean view) {
        Identifier frame = FRAME[state.design];
        Identifier panel = PANEL[state.design];

        // Half-width of the opening and bottom of the lintel. The U coordinate maps x -0.5..0.5 to
        // 0..1, so ±0.3125 gives 0.1875 and 0.8125. V runs down from y = 2, so 1.8125 gives
        // 0.09375.
        float dw = 0.3125f;
        float dh = 1.8125f;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(frame), (pose, b) -> {
            // Left jamb, right jamb, lintel.
            MotionDraw.faceZ(b, pose, -0.5f, 0f, -dw, 2f, 0.012f, 0f, 0f, 0.1875f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, dw, 0f, 0.5f, 2f, 0.012f, 0.8125f, 0f, 1f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, -dw, dh, dw, 2f, 0.012f, 0.1875f, 0f, 0.8125f, 0.09375f, base, light, false);
            // The closed plane between the jambs, only when no portal view is shown.
            if (!view) {
                // Set at depth 0.008, behind the frame at 0.012.
                MotionDraw.faceZ(b, pose, -dw, 0f, dw, dh, 0.008f, 0.1875f, 0.09375f, 0.8125f, 1f, base, light, false);
            }
            // Back faces of the frame.
            if (free) {
                MotionDraw.faceZ(b, pose, -0.5f, 0f, -dw, 2f, -0.012f, 0f, 0f, 0.1875f, 1f, base, light, true);
                MotionDraw.faceZ(b, pose, dw, 0f, 0.5f, 2f, -0.012f, 0.8125f, 0f, 1f, 1f, base, light, true);
                MotionDraw.faceZ(b, pose, -dw, dh, dw, 2f, -0.012f, 0.1875f, 0f, 0.8125f, 0.09375f, base, light, true);
            }
        });

        // The panel, yawing about the hinge.
        poseStack.pushPose();
        // Move to the hinge, rotate, then move back, so the panel turns about the vertical line x
        // = HINGE. Swapping the order would rotate it about the centre.
        poseStack.translate(HINGE, 0f, 0f);
        poseStack.rotateDegrees(Axis.YP, -state.open);
        poseStack.translate(-HINGE, 0f, 0f);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(panel), (pose, b) -> {
            // Front and back faces, offset apart to avoid z-fighting.
            MotionDraw.faceZ(b, pose, -0.5f, 0f, 0.5f, 2f, 0.024f, 0f, 0f, 1f, 1f, base, light, false);
            // Painted kinds have no frame back faces, so this face stays in front of the surface
            // at 0.020.
            MotionDraw.faceZ(b, pose, -0.5f, 0f, 0.5f, 2f, free ? -0.024f : 0.020f, 0f, 0f, 1f, 1f, base, light, true);
        });
        poseStack.popPose();

    }

    /**
     * The trapdoor: a four-piece ring, an optional closed plane in its centre, and a
     * lid swinging about {@link #LID_HINGE}.
     */
    private static void submitTrapdoor(State state, PoseStack poseStack, SubmitNodeCollector collector,
                                       int base, int light, boolean free, boolean view) {
        Identifier frame = HATCH_FRAME[state.design];
        Identifier panel = HATCH_PANEL[state.design];
        // The ring is 0.125 wide on every side, so U and V land on 0.125 and 0.875. V is flipped:
        // the top strip (hi..1) takes v 0..0.125.
        float o = 0.375f;
        float lo = 0.125f;
        float hi = 0.875f;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(frame), (pose, b) -> {
            MotionDraw.faceZ(b, pose, -0.5f, 0f, -o, 1f, 0.012f, 0f, 0f, 0.125f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, o, 0f, 0.5f, 1f, 0.012f, 0.875f, 0f, 1f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, -o, 0f, o, lo, 0.012f, 0.125f, 0.875f, 0.875f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, -o, hi, o, 1f, 0.012f, 0.125f, 0f, 0.875f, 0.125f, base, light, false);
            if (!view) {
                // The closed plane inside the ring when no portal view is shown.
                MotionDraw.faceZ(b, pose, -o, lo, o, hi, 0.008f, 0.125f, 0.125f, 0.875f, 0.875f, base, light, false);
            }
            if (free) {
                MotionDraw.faceZ(b, pose, -0.5f, 0f, -o, 1f, -0.012f, 0f, 0f, 0.125f, 1f, base, light, true);
                MotionDraw.faceZ(b, pose, o, 0f, 0.5f, 1f, -0.012f, 0.875f, 0f, 1f, 1f, base, light, true);
                MotionDraw.faceZ(b, pose, -o, 0f, o, lo, -0.012f, 0.125f, 0.875f, 0.875f, 1f, base, light, true);
                MotionDraw.faceZ(b, pose, -o, hi, o, 1f, -0.012f, 0.125f, 0f, 0.875f, 0.125f, base, light, true);
            }
        });

        // The lid, pitching about its hinge line near the top edge.
        poseStack.pushPose();
        // The lid turns about the horizontal line y = LID_HINGE, 0.0625 below its top edge.
        poseStack.translate(0f, LID_HINGE, 0f);
        poseStack.rotateDegrees(Axis.XP, -state.open);
        poseStack.translate(0f, -LID_HINGE, 0f);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(panel), (pose, b) -> {
            MotionDraw.faceZ(b, pose, -0.5f, 0f, 0.5f, 1f, 0.024f, 0f, 0f, 1f, 1f, base, light, false);
            MotionDraw.faceZ(b, pose, -0.5f, 0f, 0.5f, 1f, free ? -0.024f : 0.020f, 0f, 0f, 1f, 1f, base, light, true);
        });
        poseStack.popPose();

    }

    /**
     * Values copied from the entity each frame, so submit() reads nothing from the entity itself.
     */
    public static final class State extends EntityRenderState {
        final Matrix4f basis = new Matrix4f();
        DoorFrame.Kind kind = DoorFrame.Kind.WALL;
        int design;
        float appear = 1f;
        float open;
        float alpha = 1f;
        Vec3 origin = Vec3.ZERO;
        /** Whether the doorway shows a portal view instead of its closed plane. */
        boolean portal;
    }
}
