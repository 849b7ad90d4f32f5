package com.milelor.fwip.client.absurd.worldseam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.portal.OutlineDraw;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamGeometry;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamEntity;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws The World Seam. Two stops on the plane of the wall at the seam's ends,
 * the running row of teeth between them, the slider with its tab, the flaps,
 * and — while the seam is open — the void outlined by the cut.
 */
public final class WorldSeamRenderer extends EntityRenderer<WorldSeamEntity, WorldSeamRenderer.State> {

    /** Render state, extracted from the entity and its client-side seam. */
    public static final class State extends EntityRenderState {
        boolean drawn;
        WorldSeamEntity.Phase phase = WorldSeamEntity.Phase.WAITING;
        /** Ticks into the current phase, partial-tick interpolated. */
        float age;
        int phaseLength;
        double length;

        /** Offset of stop A from the entity position. */
        float ox, oy, oz;
        Vec3 stopA = Vec3.ZERO, along = new Vec3(1, 0, 0), across = new Vec3(0, 1, 0), normal = new Vec3(0, 0, 1);
        Vec3 tabDown = new Vec3(0, -1, 0), tabOutDir = new Vec3(0, 0, 1);

        float slider, openTo;
        float tabOut, tabSide;
        /** Ticks since the tab last popped out — animation time for the emergence. */
        float tabPopAge = 99f;
        long time;

        @Nullable PortalFrame frame;
        @Nullable PortalShape shape;
        @Nullable PortalShape cut;
        final List<SeamDraw.Flap> flaps = new ArrayList<>();
    }

    public WorldSeamRenderer(final EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(final WorldSeamEntity e, final float partialTicks) {
        // Culling uses the whole seam's bounds, so the far stop and teeth still draw when the
        // entity's own box is off screen.
        return e.seamBounds();
    }

    @Override
    protected boolean affectedByCulling(final WorldSeamEntity e) {
        return true;
    }

    @Override
    public void extractRenderState(final WorldSeamEntity e, final State s, final float pt) {
        super.extractRenderState(e, s, pt);
        final SeamGeometry g = e.geometry();
        s.time = e.level().getGameTime();
        s.phase = e.phase();
        s.age = e.phaseAge(s.time, pt);
        s.phaseLength = e.phaseLength();
        s.drawn = e.drawn();
        // Length stays zero until drawn; stop B, the teeth and the slider only draw once drawn.
        s.length = s.drawn ? g.length() : 0.0;

        final Vec3 stopA = g.stopA();
        s.stopA = stopA;
        // Offsets put stop A at the pose origin, which submit translates to.
        s.ox = (float) (stopA.x - s.x);
        s.oy = (float) (stopA.y - s.y);
        s.oz = (float) (stopA.z - s.z);
        // Stops exist from the moment the entity does; direction is only known
        // once both cuts fix the line, so the first breath reads as standing up.
        s.along = s.drawn ? g.seamDir() : WorldSeamClient.tabDown(g).scale(-1.0);
        s.normal = g.normal();
        s.across = s.drawn ? g.acrossDir() : s.normal.cross(s.along);
        s.tabDown = WorldSeamClient.tabDown(g);
        s.tabOutDir = WorldSeamClient.tabOutDir(g);

        s.slider = s.drawn ? (float) e.sliderAlong(s.time, pt) : 0f;
        s.openTo = (float) e.openTo(s.time, pt);
        // Flaps, frame, shape and cut are reset each extraction, so a closed or undrawn seam never
        // keeps ones from an earlier pass.
        s.flaps.clear();
        s.frame = null;
        s.shape = null;
        s.cut = null;

        final WorldSeamClient.Seam cs = WorldSeamClient.get(e);
        if (cs != null) {
            s.tabOut = cs.tabOut(pt);
            s.tabSide = cs.tabSide(pt);
            // Ticks since the tab popped, including the partial tick.
            s.tabPopAge = s.time - cs.tabPop + pt;
        } else {
            s.tabOut = 0f;
            s.tabSide = 0f;
            // 99 lies far past the 6-tick pop window, so no pop animation plays.
            s.tabPopAge = 99f;
        }
        if (s.drawn && s.phase.open()) {
            s.frame = g.frame(e.width());
            s.shape = e.openShape(s.time, pt);
            s.cut = e.cutShape();
            if (cs != null && cs.flaps != null) {
                // Exactly one flap per side, 0 and 1; teeth look flaps up by side.
                for (int side = 0; side < 2; side++) {
                    s.flaps.add(SeamDraw.snap(cs.flaps, side, pt));
                }
            }
        }
    }

    @Override
    public void submit(final State s, final PoseStack poseStack, final SubmitNodeCollector collector,
                       final CameraRenderState camera) {
        final int light = s.lightCoords;
        poseStack.pushPose();
        poseStack.translate(s.ox, s.oy, s.oz);

        stops(s, poseStack, collector, light);
        if (s.drawn) {
            teeth(s, poseStack, collector, light);
            slider(s, poseStack, collector, light);
        }
        // Frame and cut are only set while drawn and open.
        if (s.frame != null && s.cut != null) {
            // The void itself, outlined by the cut shape in the wall's frame.
            OutlineDraw.submit(poseStack, collector, RenderTypes.entityCutoutCull(SeamDraw.VOID),
                    s.frame, s.cut, s.stopA, -0.98, -1, LightCoordsUtil.pack(4, 0));
        }
        if (!s.flaps.isEmpty()) {
            SeamDraw.cloth(s.flaps, poseStack, collector);
            SeamDraw.hems(s.flaps, poseStack, collector);
        }

        poseStack.popPose();
        // Called after popPose, so anything the base renderer draws uses the entity origin, not
        // stop A.
        super.submit(s, poseStack, collector, camera);
    }

    // ── the stops ─────────────────────────────────────────────────────────

    private void stops(final State s, final PoseStack poseStack, final SubmitNodeCollector collector, final int light) {
        // Waiting is the one phase with a pop-in and a little bob; in every
        // other phase the stops sit at full size.
        final float bob = s.phase == WorldSeamEntity.Phase.WAITING ? pulse(s.age) : 1f;
        // Cut A — the end the slider and teeth march away from.
        poseStack.pushPose();
        SeamDraw.seamSpace(poseStack, s.along, s.normal, Vec3.ZERO);
        poseStack.scale(bob, bob, bob);
        SeamDraw.model(SeamDraw.M_STOP, poseStack, collector, light, s.outlineColor);
        poseStack.popPose();
        // Cut B, at the far end, facing the other way.
        if (s.drawn) {
            poseStack.pushPose();
            // Stop B sits length blocks along the seam and is turned to face back toward A.
            SeamDraw.seamSpace(poseStack, s.along.scale(-1.0), s.normal, s.along.scale(s.length));
            SeamDraw.model(SeamDraw.M_STOP, poseStack, collector, light, s.outlineColor);
            poseStack.popPose();
        }
    }

    /** Pops in over four ticks, then breathes by a few percent. */
    private static float pulse(final float age) {
        // Pop runs 0 to 1 over four ticks, then a 4% breath with a period of about 25 ticks.
        final float pop = Math.min(1f, age / 4f);
        return SeamDraw.backOut(pop) * (1f + 0.04f * (float) Math.sin(age * 0.25f));
    }

    // ── the teeth ─────────────────────────────────────────────────────────

    private void teeth(final State s, final PoseStack poseStack, final SubmitNodeCollector collector, final int light) {
        // Four teeth per block, at least one; e.g. length 2.6 rounds to 10 teeth at a 0.26 pitch.
        final int total = Math.max(1, (int) Math.round(s.length * 4.0));
        final double pitch = s.length / total;
        // The clamp stops a zero phase length from collapsing every tooth's start time to zero.
        final float len = Math.max(1, s.phaseLength);
        final SeamDraw.Flap[] front = new SeamDraw.Flap[2];
        // A side seen twice keeps its last flap; splitting needs both sides present.
        for (final SeamDraw.Flap f : s.flaps) {
            front[f.side] = f;
        }
        for (int q = 0; q < total; q++) {
            final double centre = (q + 0.5) * pitch;
            float scale = 1.0f;
            float lift = 0.0f;
            switch (s.phase) {
                case STITCHING -> {
                    // Teeth appear in order from A, spread over the phase, each growing over 3
                    // ticks; e.g. 10 teeth over 20 ticks, tooth 0 starts at tick 1.
                    final float t = (q + 0.5f) / total * len;
                    scale = SeamDraw.backOut(SeamDraw.clamp((s.age - t) / 3.0f));
                }
                case UNSTITCHING -> {
                    // Reverse order: the tooth farthest from A goes first, shrinking and lifting
                    // off the wall.
                    final float t = (total - 1 - q + 0.5f) / total * len;
                    final float f = SeamDraw.clamp((s.age - t) / 3.0f);
                    scale = 1.0f - f * f;
                    lift = f * 0.12f;
                }
                default -> {
                }
            }
            if (scale <= 0.01f) {
                continue;
            }
            // Only teeth whose centre lies behind the opening point split.
            if (s.phase.open() && centre < s.openTo && front[0] != null && front[1] != null) {
                // The fabric is split here: each half carries its own tooth on
                // the flap edge. If neither lands, fall back to a solid tooth.
                boolean any = false;
                for (int side = 0; side < 2; side++) {
                    // Each half sits a quarter pitch to its side of the tooth centre.
                    final double at = centre + (side == 0 ? -0.25 : 0.25) * pitch;
                    any |= SeamDraw.edgeTooth(front[side], at, s.length, chatter(s, q, side + 1), poseStack,
                            collector, light, s.outlineColor);
                }
                if (any) {
                    continue;
                }
            }
            poseStack.pushPose();
            // Placed at the tooth's start (q·pitch), not its centre; the mesh covers start to
            // start+pitch. Chatter side 0 is for the whole tooth.
            final Vec3 at = s.along.scale(q * pitch).add(s.normal.scale(lift + chatter(s, q, 0)));
            SeamDraw.seamSpace(poseStack, s.along, s.normal, at);
            // The mesh is laid out for a quarter-block pitch: stretch it along
            // +X about its centre so it fills the real one without gaps.
            final float stretch = (float) (pitch / 0.25);
            // Scaling about x=0.125 maps the mesh centre to pitch/2 and shrinks teeth in place;
            // e.g. pitch 0.26 gives a stretch of 1.04.
            poseStack.translate(0.125f * stretch, 0.0f, 0.0f);
            poseStack.scale(scale * stretch, scale, scale);
            poseStack.translate(-0.125f, 0.0f, 0.0f);
            SeamDraw.model(SeamDraw.M_TEETH, poseStack, collector, light, s.outlineColor);
            poseStack.popPose();
        }
    }

    /** Warning-phase rattle: a small per-tooth offset hashed from the game
     *  time, the tooth index and the side. */
    private static float chatter(final State s, final int q, final int side) {
        if (s.phase != WorldSeamEntity.Phase.WARNING) {
            return 0.0f;
        }
        // Changes every tick and differs per tooth and side, so the teeth rattle out of step.
        final long h = (s.time * 73856093L) ^ (q * 19349663L) ^ (side * 83492791L);
        // Four hash bits give 16 steps from 0 to 0.035 blocks outward.
        return ((h >>> 16) & 0xF) / 15.0f * 0.035f;
    }

    // ── the zipper ────────────────────────────────────────────────────────

    private void slider(final State s, final PoseStack poseStack, final SubmitNodeCollector collector, final int light) {
        // No slider while stitching.
        if (s.phase == WorldSeamEntity.Phase.STITCHING) {
            return;
        }
        // Shrinks away while unstitching; otherwise pops in for a few ticks
        // after the tab last popped.
        float scale = 1.0f;
        if (s.phase == WorldSeamEntity.Phase.UNSTITCHING) {
            // Shrinks to nothing over the first four ticks of unstitching.
            scale = 1.0f - SeamDraw.clamp(s.age / 4.0f);
        } else if (s.tabPopAge < 6.0f) {
            // Grows over six ticks with an overshoot.
            scale = SeamDraw.backOut(SeamDraw.clamp(s.tabPopAge / 6.0f));
        }
        if (scale <= 0.01f) {
            return;
        }
        final Vec3 at = s.along.scale(s.slider);
        poseStack.pushPose();
        SeamDraw.seamSpace(poseStack, s.along, s.normal, at);
        poseStack.scale(scale, scale, scale);
        // The slider: a nearly flat plate laid flush on the wall.
        poseStack.pushPose();
        SeamDraw.model(SeamDraw.M_SLIDER, poseStack, collector, light, s.outlineColor);
        poseStack.popPose();
        poseStack.popPose(); // world space again

        // The tab hangs from a pivot just proud of the slider's face, in a
        // frame built from the client's tab directions.
        final Vec3 pivot = at.add(s.normal.scale(0.203125 * scale));
        final Vec3 yAxis = s.tabDown.scale(-1.0);
        final Vec3 zAxis = s.tabOutDir;
        Vec3 xAxis = yAxis.cross(zAxis);
        if (xAxis.lengthSqr() < 1.0e-6) {
            return; // Degenerate frame: tab direction parallel to its out direction.
        }
        xAxis = xAxis.normalize();
        poseStack.pushPose();
        SeamDraw.seamSpace(poseStack, xAxis, zAxis, pivot);
        // Swing sideways, then tip out from the wall.
        poseStack.rotateDegrees(Axis.ZP, (float) Math.toDegrees(s.tabSide));
        poseStack.rotateDegrees(Axis.XP, (float) (-Math.toDegrees(s.tabOut)));
        poseStack.scale(scale, scale, scale);
        final @Nullable FwipModel tab = FwipModels.get(SeamDraw.M_TAB);
        if (tab != null) {
            // Shifts the unit model so its top-centre sits on the pivot and the tab hangs down
            // from it.
            poseStack.translate(-0.5f, -1.0f, -0.5f);
            tab.submit(poseStack, collector, SeamDraw.zipperType(), null, false,
                    null, light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        }
        poseStack.popPose();
    }
}
