/*
 * Draws the stage entity each frame: extractRenderState pulls the entity's StageView from
 * StageClient, interpolates the performer's position and has the view prepare its audience
 * members, then submit emits, in a fixed order, the lamps with their beams, the light pool, the
 * attack marker, the cracks, the ghost audience and the reaction star. Every world coordinate is
 * turned into an offset from the entity's render position (state.x/y/z) before it reaches the pose
 * stack. The pool, marker and crack decals are each given their ground area through cover before
 * their submit call. The quaternion scratch field is reused by every lamp rotation.
 */
package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageAttack;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFrightDart;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.movement1.client.LivingRendererGhostInvoker;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Draws a {@link StageEntity}: the stage lights and their beams, the light pool, the attack marker,
 * the cracks, the ghostly audience and the boo / bravo star above the performer.
 */
public final class StageRenderer extends EntityRenderer<StageEntity, StageRenderer.State> {
    /**
     * Builds the three animation frame ids name_0 to name_2, indexed by the 0 to 2 frame value
     * that submitMarker computes.
     */
    private static Identifier[] frames(String name) {
        return new Identifier[]{Fwip.id("textures/entity/stagefright/" + name + "_0.png"),
                Fwip.id("textures/entity/stagefright/" + name + "_1.png"),
                Fwip.id("textures/entity/stagefright/" + name + "_2.png")};
    }

    static final Identifier LIGHT_TEXTURE = Fwip.id("textures/entity/stagefright/stage_light.png");
    static final Identifier BEAM = Fwip.id("textures/entity/stagefright/beam.png");
    static final Identifier POOL = Fwip.id("textures/entity/stagefright/light_pool.png");
    static final Identifier SHIMMER = Fwip.id("textures/entity/stagefright/ghostly_shimmer.png");
    static final Identifier CRACK = Fwip.id("textures/entity/stagefright/crack.png");
    static final Identifier STAR_BOO = Fwip.id("textures/entity/stagefright/comic_star_boo.png");
    static final Identifier STAR_BRAVO = Fwip.id("textures/entity/stagefright/comic_star_bravo.png");
    /**
     * Marker textures come in three frames each; submitMarker picks one with its frame index.
     */
    static final Identifier[] LINE = frames("marker_line");
    static final Identifier[] CIRCLE = frames("marker_circle");
    static final Identifier[] RING = frames("marker_ring");
    /**
     * These four are model ids looked up through FwipModels in submitLights, not texture paths.
     */
    static final Identifier STAND = Fwip.id("stage/light_stand");
    static final Identifier YOKE = Fwip.id("stage/light_yoke");
    static final Identifier CAN = Fwip.id("stage/light_can");
    static final Identifier DOOR = Fwip.id("stage/light_door");

    /** What {@link #extractRenderState} copies out of a {@link StageView} for one frame's drawing. */
    public static final class State extends EntityRenderState {
        /**
         * Always filled from StageClient.view in extractRenderState; submit still returns early if
         * it is null.
         */
        @Nullable StageView view;
        float pt;
        /**
         * Performer position interpolated to the partial tick; it is only refreshed while a
         * performer exists, so it may be stale when hasPerformer is false.
         */
        double px, py, pz;
        float pHeight;
        /**
         * True only for a living performer; the position above is still copied for a dead one.
         */
        boolean hasPerformer;
    }

    /**
     * Overwritten by each rotationX/Y/Z call just before ps.rotate applies it, so one instance
     * serves every lamp and door.
     */
    private final Quaternionf scratch = new Quaternionf();

    public StageRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No vanilla shadow is drawn under the stage.
        this.shadowRadius = 0.0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(StageEntity stage, float partialTicks) {
        StageFrightDart d = StageFrightDart.get();
        // Culling half-width is the larger of audience radius and spotlight distance plus 3,
        // falling back to 10 and 8 without config; with those defaults r = 13, so the box is 26 by
        // 26 and spans 3 below to 6 above the stage.
        double r = Math.max(d == null ? 10.0 : d.audienceRadius.d(), d == null ? 8.0 : d.spotlightDistance.d()) + 3.0;
        return new AABB(stage.getX() - r, stage.getY() - 3.0, stage.getZ() - r,
                stage.getX() + r, stage.getY() + 6.0, stage.getZ() + r);
    }

    @Override
    public void extractRenderState(StageEntity stage, State state, float pt) {
        super.extractRenderState(stage, state, pt);
        StageView v = StageClient.view(stage);
        state.view = v;
        state.pt = pt;
        LivingEntity p = v.performer();
        // A dead performer counts as absent for the pool and the star, though its position is
        // still recorded below.
        state.hasPerformer = p != null && p.isAlive();
        if (p != null) {
            state.px = Mth.lerp(pt, p.xo, p.getX());
            state.py = Mth.lerp(pt, p.yo, p.getY());
            state.pz = Mth.lerp(pt, p.zo, p.getZ());
            state.pHeight = p.getBbHeight();
        }
        // Audience members get block light of at least 9 while sky light is kept, so block light 3
        // becomes 9.
        int block = Math.max(LightCoordsUtil.block(state.lightCoords), 9);
        v.extractMembers(pt, LightCoordsUtil.pack(block, LightCoordsUtil.sky(state.lightCoords)));
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        StageView v = state.view;
        if (v == null) return;
        float pt = state.pt;
        // The pose stack is already at the entity's render position, so every world position below
        // subtracts these.
        double ox = state.x, oy = state.y, oz = state.z;
        long now = v.stage.level().getGameTime();
        // One power value drives the lamp glow threshold and the beam and pool alphas.
        float power = v.power(pt);
        submitLights(v, state, poseStack, collector, ox, oy, oz, pt, power);
        submitPool(v, state, poseStack, collector, ox, oy, oz, pt, power, now);
        submitMarker(v, poseStack, collector, ox, oy, oz, pt, now);
        submitCracks(v, poseStack, collector, ox, oy, oz, pt, now, state.lightCoords);
        submitAudience(v, poseStack, collector, camera, ox, oy, oz);
        submitStar(v, state, poseStack, collector, camera, ox, oy, oz, pt);
    }

    // ---- lights ----

    private void submitLights(StageView v, State state, PoseStack ps, SubmitNodeCollector c,
                              double ox, double oy, double oz, float pt, float power) {
        FwipModel stand = FwipModels.getOrMissing(STAND, 8.0f);
        FwipModel yoke = FwipModels.getOrMissing(YOKE, 8.0f);
        FwipModel can = FwipModels.getOrMissing(CAN, 8.0f);
        FwipModel door = FwipModels.getOrMissing(DOOR, 4.0f);
        RenderType solid = RenderTypes.entityCutout(LIGHT_TEXTURE);
        RenderType glow = RenderTypes.entityTranslucentEmissive(LIGHT_TEXTURE);
        for (StageView.Light l : v.lights) {
            // A NaN base height marks a lamp with no position yet; it is skipped entirely.
            if (Double.isNaN(l.baseY)) continue;
            float rise = v.rise(l.index, pt);
            // A lamp that has barely started rising draws neither body nor beam.
            if (rise <= 0.001f) continue;
            // rotLerp keeps yaw interpolation from spinning the long way round at the 360 degree
            // wrap; pitch uses a plain lerp.
            float yaw = Mth.rotLerp(pt, l.prevYaw, l.yaw) * Mth.DEG_TO_RAD;
            float pitch = Mth.lerp(pt, l.prevPitch, l.pitch) * Mth.DEG_TO_RAD;
            float doorOpen = Mth.lerp(pt, l.prevDoor, l.door);
            // Sunk into the floor until fully risen.
            double sink = (rise - 1.0f) * 2.1;
            // Lamps are lit with block light of at least 8, keeping the scene's sky light.
            int light = LightCoordsUtil.pack(Math.max(8, LightCoordsUtil.block(state.lightCoords)),
                    LightCoordsUtil.sky(state.lightCoords));

            ps.pushPose();
            ps.translate(l.baseX - ox, l.baseY + sink - oy, l.baseZ - oz);
            // stand sinks with the rest of the lamp
            ps.pushPose();
            // Each part is shifted half a block in x and z before submitting, so the rotations
            // pushed above act about the base point.
            ps.translate(-0.5f, 0.0f, -0.5f);
            stand.submit(ps, c, solid, null, false, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
            ps.popPose();
            // yoke + can + doors ride the lamp's aim
            ps.pushPose();
            ps.rotate(scratch.rotationY(yaw));
            ps.pushPose();
            ps.translate(-0.5f, 0.0f, -0.5f);
            yoke.submit(ps, c, solid, null, false, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
            ps.popPose();

            // The pitch pivot sits 1.5 above the base, the same height submitBeam uses for the
            // lens.
            ps.translate(0.0f, 1.5f, 0.0f);
            ps.rotate(scratch.rotationX(pitch));
            ps.translate(0.0f, -1.5f, 0.0f);
            ps.pushPose();
            ps.translate(-0.5f, 0.0f, -0.5f);
            // The emissive glow layer is only added once power exceeds 0.3.
            can.submit(ps, c, solid, glow, power > 0.3f, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
            ps.popPose();
            // the four doors swing on their own hinges as the doors open
            float open = Mth.lerp(doorOpen, -40.0f, 35.0f) * Mth.DEG_TO_RAD;
            for (int k = 0; k < 4; k++) {
                ps.pushPose();
                ps.translate(0.0f, 1.5f, 0.0f);
                // The four doors are spaced 90 degrees apart around the can's axis at the pivot
                // height.
                ps.rotate(scratch.rotationZ(k * Mth.HALF_PI));
                ps.translate(0.0f, -1.5f, 0.0f);
                ps.translate(0.0f, 1.6875f, -0.3125f);   // at the hinge line
                ps.rotate(scratch.rotationX(open));
                ps.translate(0.0f, -1.6875f, 0.3125f);
                ps.translate(-0.5f, 0.0f, -0.5f);
                door.submit(ps, c, solid, null, false, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
                ps.popPose();
            }
            // These two pops close the yaw push and the base push in that order; the beam is
            // submitted after both.
            ps.popPose();
            ps.popPose();

            // sink and the interpolated angles are passed on so the beam starts exactly at the
            // drawn lens.
            if (power > 0.01f) submitBeam(v, l, ps, c, ox, oy, oz, pt, power, (float) sink, yaw, pitch, doorOpen);
        }
    }

    /** A cone of light from the lamp toward its aim point, drawn with an eyes render type so it glows. */
    private static void submitBeam(StageView v, StageView.Light l, PoseStack ps, SubmitNodeCollector c,
                                   double ox, double oy, double oz, float pt, float power, float sink,
                                   float yaw, float pitch, float doorOpen) {
        // origin at the lens, in world space (gimbal is yaw then pitch)
        double px = l.baseX, py = l.baseY + sink + 1.5, pz = l.baseZ;
        // Forward unit vector from yaw then pitch; yaw 0 and pitch 0 give (0, 0, -1).
        double fx = -Mth.sin(yaw) * Mth.cos(pitch), fy = Mth.sin(pitch), fz = -Mth.cos(yaw) * Mth.cos(pitch);
        // The beam starts 0.36 blocks out along the forward vector, in front of the lens.
        double lx = px + fx * 0.36, ly = py + fy * 0.36, lz = pz + fz * 0.36;
        double tx = l.aimX, ty = l.aimY, tz = l.aimZ;
        // Length reaches the aim point and overshoots it by 1.2 blocks.
        double len = Math.sqrt((tx - lx) * (tx - lx) + (ty - ly) * (ty - ly) + (tz - lz) * (tz - lz)) + 1.2;
        float r0 = 0.15f;
        // End radius widens from 0.55 with the doors closed to 1.4 fully open.
        float r1 = Mth.lerp(doorOpen, 0.55f, 1.4f);
        // nudge alpha up while the doors are still narrow
        boolean narrow = doorOpen < 0.9f;
        float bright = narrow ? 1.25f : 1.0f;
        if (ClientPrefs.Motion.flashReduced()) bright = 1.0f;
        // At power 1 the alpha is 137 while narrow and 110 when open or when reduced flashing is
        // on.
        int alpha = Mth.clamp((int) (110f * power * bright), 0, 255);
        // Far-end vertices mask this alpha to zero so the cone fades along its length.
        int color = ARGB.color(alpha, 255, 255, 255);
        // basis perpendicular to the beam direction
        double ux = 0, uy = 1, uz = 0;
        // For a nearly vertical beam the up reference switches to the x axis, since the cross
        // product with y-up would shrink towards zero and the division below would blow up.
        if (Math.abs(fy) > 0.95) { ux = 1; uy = 0; }
        // r = forward cross up, normalised, and q = r cross forward, giving two unit vectors
        // perpendicular to the beam for the circular cross-section.
        double rx = fy * uz - fz * uy, ry = fz * ux - fx * uz, rz = fx * uy - fy * ux;
        double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl; ry /= rl; rz /= rl;
        double qx = ry * fz - rz * fy, qy = rz * fx - rx * fz, qz = rx * fy - ry * fx;
        // V offset scrolls from 0 to 1.6 over 400 ticks; the far end uses this plus 1.
        float scroll = (v.stage.level().getGameTime() % 400L + pt) * 0.004f;
        double fsx = lx - ox, fsy = ly - oy, fsz = lz - oz;
        double fex = fsx + fx * len, fey = fsy + fy * len, fez = fsz + fz * len;
        // rx to qz are reassigned above, so they are copied into locals the lambda can capture.
        double frx = rx, fry = ry, frz = rz, fqx = qx, fqy = qy, fqz = qz;
        float fr0 = r0, fr1 = r1, fscroll = scroll;
        // The cone is approximated by 14 side quads.
        int seg = 14;

        c.submitCustomGeometry(ps, RenderTypes.eyes(BEAM), (pose, b) -> {
            for (int i = 0; i < seg; i++) {
                double a0 = i * Math.PI * 2 / seg, a1 = (i + 1) * Math.PI * 2 / seg;
                double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
                // U runs from 0 to 2 around the circumference, so the texture wraps twice.
                float u0 = (i / (float) seg) * 2.0f, u1 = ((i + 1) / (float) seg) * 2.0f;
                // each side quad is emitted with both windings so it shows from either side
                for (int side = 0; side < 2; side++) {
                    // The second pass swaps edges a and b, reversing the winding of the same quad.
                    double ca = side == 0 ? c0 : c1, sa = side == 0 ? s0 : s1;
                    double cb = side == 0 ? c1 : c0, sb = side == 0 ? s1 : s0;
                    float ua = side == 0 ? u0 : u1, ub = side == 0 ? u1 : u0;
                    beamVertex(b, pose, fsx + (frx * ca + fqx * sa) * fr0, fsy + (fry * ca + fqy * sa) * fr0,
                            fsz + (frz * ca + fqz * sa) * fr0, ua, fscroll, color);
                    beamVertex(b, pose, fex + (frx * ca + fqx * sa) * fr1, fey + (fry * ca + fqy * sa) * fr1,
                            fez + (frz * ca + fqz * sa) * fr1, ua, fscroll + 1.0f, color & 0x00FFFFFF);
                    beamVertex(b, pose, fex + (frx * cb + fqx * sb) * fr1, fey + (fry * cb + fqy * sb) * fr1,
                            fez + (frz * cb + fqz * sb) * fr1, ub, fscroll + 1.0f, color & 0x00FFFFFF);
                    beamVertex(b, pose, fsx + (frx * cb + fqx * sb) * fr0, fsy + (fry * cb + fqy * sb) * fr0,
                            fsz + (frz * cb + fqz * sb) * fr0, ub, fscroll, color);
                }
            }
        });
    }

    private static void beamVertex(VertexConsumer b, PoseStack.Pose pose, double x, double y, double z,
                                   float u, float v, int color) {
        // Light is the packed full-brightness value, so beams ignore world lighting.
        b.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0, 1, 0);
    }

    // ---- pool ----

    private static void submitPool(StageView v, State state, PoseStack ps, SubmitNodeCollector c,
                                   double ox, double oy, double oz, float pt, float power, long now) {
        // Same power threshold as the beam, so the pool and beams turn off together.
        if (power <= 0.01f) return;
        // follows the performer; centred on the stage once the show is over or nobody is performing
        boolean dead = v.stage.phase() == StageEntity.DEATH || !state.hasPerformer;
        double cx = dead ? ox : state.px;
        double cz = dead ? oz : state.pz;
        // The pool is kept at most 0.6 above the stage floor, so a jumping performer does not lift
        // it.
        double cy = dead ? oy : Math.min(state.py, oy + 0.6);
        // A 3.6 block square centred on cx, cz; a performer at x = 10 covers x 8.2 to 11.8.
        double size = 3.6;
        v.pool.cover(v.stage.level(), cx - size / 2, cz - size / 2, cx + size / 2, cz + size / 2,
                cy, now);
        // Alpha scales with power up to 200.
        int alpha = Mth.clamp((int) (200f * power), 0, 255);
        v.pool.submit(ps, c, RenderTypes.eyes(POOL), v.poolMap.centred(cx, cz, 0.0, size, size),
                ox, oy, oz, ARGB.color(alpha, 255, 255, 255), 15728880);
    }

    // ---- attack marker ----

    private static void submitMarker(StageView v, PoseStack ps, SubmitNodeCollector c,
                                     double ox, double oy, double oz, float pt, long now) {
        StageAttack.Kind k = v.stage.attack();
        // With no attack in progress nothing is drawn.
        if (k == null) return;
        StageFrightDart d = v.cfg();
        // Telegraph length is at least 1 tick so the division below cannot be by zero; 30 without
        // config.
        float tele = d == null ? 30 : Math.max(1, d.telegraphTicks.i());
        float t = v.since(v.stage.telegraphStart(), pt);
        // A strike started at or after this telegraph means the attack has landed.
        boolean struck = v.stage.strikeStart() >= v.stage.telegraphStart();
        // Telegraph progress: t = 15 with tele = 30 gives 0.5.
        float p = struck ? 1.0f : Mth.clamp(t / tele, 0.0f, 1.0f);

        // Frame + pulse from the telegraph's own clock: slow -> fast blink, dimmer while growing,
        // full once struck. Reduced motion steps with progress instead of blinking.
        boolean reduce = ClientPrefs.Motion.flashReduced();
        int frame;
        float pulse;
        if (struck) { frame = 2; pulse = 1.0f; }
        else if (reduce) { frame = Math.min(2, (int) (p * 3.0f)); pulse = 0.4f + 0.6f * p; }
        else {
            // Blink rate rises from 0.18 to 0.9 as progress grows, and wave in 0..1 chooses the
            // frame in thirds; p = 0.5 at wave 1 gives frame 2 and pulse 0.75.
            float rate = Mth.lerp(p, 0.18f, 0.9f);
            float wave = 0.5f + 0.5f * Mth.sin(t * rate * 2.0f);
            frame = wave > 0.66f ? 2 : wave > 0.33f ? 1 : 0;
            pulse = Mth.clamp(0.35f + 0.5f * p + 0.15f * wave, 0.0f, 1.0f);
        }

        Vec3 origin = v.stage.attackOrigin();
        double yawRad = v.stage.attackYaw() * Mth.DEG_TO_RAD;
        Identifier tex;
        TerrainDecal.Mapping m = v.markerMap;
        switch (k) {
            case CHARGE -> {
                Vec3 dir = StageAttack.direction(v.stage.attackYaw());
                double len = d == null ? 8.0 : d.chargeLength.d();
                double w = d == null ? 1.0 : d.chargeWidth.d();
                // The strip mapping runs len blocks from the origin along dir with width w.
                m.strip(origin.x, origin.z, dir.x, dir.z, w, len);
                // cover the strip's horizontal extent
                double ex = origin.x + dir.x * len, ez = origin.z + dir.z * len;
                // Cover box is the strip's end points padded by w; origin (0, 0), dir (1, 0), len
                // 8, w 1 covers x -1 to 9, z -1 to 1.
                v.marker.cover(v.stage.level(), Math.min(origin.x, ex) - w, Math.min(origin.z, ez) - w,
                        Math.max(origin.x, ex) + w, Math.max(origin.z, ez) + w, origin.y, now);
                tex = LINE[frame];
            }
            case SLAM -> {
                double half = d == null ? 3.0 : d.slamRadius.d();
                // A square of side twice the slam radius, rotated by the attack yaw.
                m.centred(origin.x, origin.z, yawRad, half * 2, half * 2);
                v.marker.cover(v.stage.level(), origin.x - half, origin.z - half, origin.x + half,
                        origin.z + half, origin.y, now);
                tex = CIRCLE[frame];
            }
            default -> {
                // Any other kind uses a ring sized by the larger of the inner and outer spin
                // radii, 2.5 without config.
                double half = d == null ? 2.5 : Math.max(d.spinInnerRadius.d(), d.spinOuterRadius.d());
                m.centred(origin.x, origin.z, yawRad, half * 2, half * 2);
                v.marker.cover(v.stage.level(), origin.x - half, origin.z - half, origin.x + half,
                        origin.z + half, origin.y, now);
                tex = RING[frame];
            }
        }
        // Marker alpha peaks at 235 when pulse is 1.
        int alpha = Mth.clamp((int) (235f * pulse), 0, 255);
        v.marker.submit(ps, c, RenderTypes.eyes(tex), m, ox, oy, oz, ARGB.color(alpha, 255, 255, 255),
                15728880);
    }

    // ---- cracks ----

    private static void submitCracks(StageView v, PoseStack ps, SubmitNodeCollector c,
                                     double ox, double oy, double oz, float pt, long now, int light) {
        for (StageView.Crack k : v.cracks) {
            // Age in ticks since the crack appeared, including the partial tick.
            float age = (now - k.at) + pt;
            // fully visible for the first 60% of the fade time, then fades out
            float a = 1.0f - Mth.clamp((age - k.fade * 0.6f) / (k.fade * 0.4f), 0.0f, 1.0f);
            // Fully faded cracks are neither covered nor submitted.
            if (a <= 0.0f) continue;
            // Decal side is 1.8 times the crack radius.
            double size = k.radius * 2 * 0.9;
            k.decal.cover(v.stage.level(), k.pos.x - size / 2, k.pos.z - size / 2,
                    k.pos.x + size / 2, k.pos.z + size / 2, k.pos.y, now);
            // Cracks use the stage's own light and a plain translucent type, unlike the
            // full-bright eyes types above.
            k.decal.submit(ps, c, RenderTypes.entityTranslucent(CRACK),
                    k.map.centred(k.pos.x, k.pos.z, k.yaw, size, size), ox, oy, oz,
                    ARGB.color((int) (230f * a), 255, 255, 255), light);
        }
    }

    // ---- audience ----

    private void submitAudience(StageView v, PoseStack ps, SubmitNodeCollector c, CameraRenderState camera,
                                double ox, double oy, double oz) {
        // Game time is wrapped at 100000 before becoming a float to keep the bob and shimmer
        // precise.
        float time = (v.stage.level().getGameTime() % 100000L) + 0.0f;
        for (StageView.Member m : v.members) {
            EntityRenderer r = m.renderer;
            EntityRenderState s = m.state;
            // Members lacking a renderer, state or dummy, or almost invisible, are skipped; a
            // member whose renderer was cleared after a failure stays skipped here.
            if (r == null || s == null || m.alpha <= 0.004f || m.dummy == null) continue;
            PoseStack.Pose top = ps.last();   // a throwing submitter must not strand the translate pushes
            try {
                ps.pushPose();
                ps.translate(s.x - ox, s.y - oy, s.z - oz);
                if (r instanceof LivingEntityRenderer lr && s instanceof LivingEntityRenderState ls) {
                    submitGhost(lr, ls, m, ps, c, time);
                } else {
                    // Non-living renderers are submitted as they are.
                    r.submit(s, ps, c, camera);
                }
                // Only the normal path pops here; the catch below unwinds to the saved top
                // instead.
                ps.popPose();
            } catch (RuntimeException ex) {
                // pop anything past the savepoint and leave that member off from now on
                while (ps.last() != top && !ps.isEmpty()) ps.popPose();
                // Clearing the renderer makes the null check above skip this member on every later
                // frame.
                m.renderer = null;
            }
        }
    }

    /**
     * Draws one audience member as a ghost: the member's body pose and a gentle bob, then the model
     * transform of {@code LivingEntityRenderer}, submitted as a faded translucent model with a
     * {@code ghostly_shimmer} energy-swirl layer on top.
     */
    private void submitGhost(LivingEntityRenderer lr, LivingEntityRenderState s, StageView.Member m,
                             PoseStack ps, SubmitNodeCollector c, float time) {
        // Keyframe body offsets are in sixteenths of a block, hence the divisions by 16.
        KeyframeAnimation.Pose b = m.body;
        ps.rotateDegrees(Axis.YP, -s.bodyRot);           // into the body frame
        ps.translate(-b.px / 16.0f, b.py / 16.0f, b.pz / 16.0f);
        float hips = s.boundingBoxHeight * 0.45f;        // sway around the hips, not the ankles
        ps.translate(0f, hips, 0f);
        ps.rotateDegrees(Axis.XP, b.rx);
        ps.rotateDegrees(Axis.ZP, b.rz);
        ps.translate(0f, -hips, 0f);
        // The body yaw removed above is restored together with the keyframe's own yaw.
        ps.rotateDegrees(Axis.YP, s.bodyRot + b.ry);
        ps.scale(b.sx, b.sy, b.sz);
        // The bob stays between 0 and 0.07 above the pose, offset per member by phase.
        ps.translate(0f, 0.035f + 0.035f * Mth.sin((time + m.phase) * 0.09f), 0f);   // drifting, not standing
        float scale = s.scale;
        ps.scale(scale, scale, scale);

        // -- the model transform of vanilla LivingEntityRenderer.submit
        ((LivingRendererGhostInvoker) lr).fwip$setupRotations(s, ps, s.bodyRot, scale);
        // Flips y and x, as the vanilla model space expects.
        ps.scale(-1.0f, -1.0f, 1.0f);
        ((LivingEntityRendererInvoker) lr).fwip$scale(s, ps);
        ps.translate(0.0f, -1.501f, 0.0f);

        EntityModel model = lr.getModel();
        // Body alpha is at most 120 at member alpha 1; at 2 or less, below about 0.025 member
        // alpha, neither body nor shimmer is drawn.
        int alpha = Mth.clamp((int) (m.alpha * 120f), 0, 255);
        if (alpha <= 2) return;
        c.submitModel(model, s, ps, RenderTypes.entityTranslucent(lr.getTextureLocation(s)),
                s.lightCoords, OverlayTexture.pack(0.35f, false),
                ARGB.color(alpha, 255, 255, 255), null, 0);
        // The shimmer overlay on top.
        int shimmer = Mth.clamp((int) (m.alpha * 255f), 0, 255);
        // order(1) puts the shimmer in a later submit order than the body; its gray tint is half
        // of member alpha, the swirl offsets advance with time and are shifted per member by
        // phase, wrapped to 0..1.
        c.order(1).submitModel(model, s, ps,
                RenderTypes.energySwirl(SHIMMER, (time * 0.006f + m.phase * 0.01f) % 1.0f,
                        (time * 0.011f) % 1.0f),
                s.lightCoords, OverlayTexture.NO_OVERLAY, ARGB.color(255, shimmer / 2, shimmer / 2, shimmer / 2),
                null, 0);
    }

    // ---- stars ----

    private void submitStar(StageView v, State state, PoseStack ps, SubmitNodeCollector c,
                            CameraRenderState camera, double ox, double oy, double oz, float pt) {
        byte r = v.stage.reaction();
        // Only reaction 1 (boo) and 2 (bravo) show a star.
        if (r != 1 && r != 2) return;
        float age = v.since(v.stage.reactionStart(), pt);
        if (age < 0.0f || age > 40.0f) return;   // shown for 40 ticks
        // a billboard above the performer
        float s = age < 6.0f ? Ease.outBack(age / 6.0f) : 1.0f;
        // The last 10 ticks fade it out: age 35 gives alpha 0.5.
        float a = age > 30.0f ? 1.0f - (age - 30.0f) / 10.0f : 1.0f;
        double x = state.hasPerformer ? state.px : ox;
        double z = state.hasPerformer ? state.pz : oz;
        // Sits 0.6 above the performer's head, or 1.8 plus 0.6 above the stage without one, and
        // drifts up 0.01 per tick, 0.4 by the end.
        double y = (state.hasPerformer ? state.py + state.pHeight : oy + 1.8) + 0.6 + age * 0.01;
        ps.pushPose();
        ps.translate(x - ox, y - oy, z - oz);
        // Rotating by the camera orientation makes the quad face the viewer.
        ps.rotate(camera.orientation);
        float size = 1.8f * s;
        ps.scale(size, size, size);
        int alpha = Mth.clamp((int) (a * 255f), 0, 255);
        int starColor = ARGB.color(alpha, 255, 255, 255);
        c.submitCustomGeometry(ps, RenderTypes.entityTranslucentEmissive(r == 1 ? STAR_BOO : STAR_BRAVO),
                (pose, b) -> {
                    // The unit quad's V runs from 1 at the bottom to 0 at the top, so the texture
                    // stays upright.
                    starVertex(b, pose, -0.5f, -0.5f, 0, 1, starColor);
                    starVertex(b, pose, 0.5f, -0.5f, 1, 1, starColor);
                    starVertex(b, pose, 0.5f, 0.5f, 1, 0, starColor);
                    starVertex(b, pose, -0.5f, 0.5f, 0, 0, starColor);
                });
        // the word, drawn just in front of the star and faded with it
        Component word = ComicText.of(r == 1 ? ComicText.Word.BOO : ComicText.Word.BRAVO);
        // The word sits 0.02 in front of the star so the two do not overlap in depth.
        ps.translate(0.0f, 0.0f, 0.02f);
        float text = 0.028f;                  // glyph space down to quad space, y-down to billboard-up
        ps.scale(text, -text, text);
        int ink = r == 1
                ? ARGB.color(alpha, 120, 150, 255)    // boo: blue
                : ARGB.color(alpha, 255, 70, 60);     // bravo: red
        // Text is drawn full bright like the star.
        ComicText.submit(ps, c, word, ink, 15728880);
        ps.popPose();
    }

    private static void starVertex(VertexConsumer b, PoseStack.Pose pose, float x, float y,
                                   float u, float v, int color) {
        // Normal points along +z, the billboard's facing after the camera rotation.
        b.addVertex(pose, x, y, 0.0f).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880).setNormal(pose, 0, 0, 1);
    }

    /** Clamped {@link com.milelor.fwip.client.render.Ease#outBack} with a fixed overshoot for the star. */
    static final class Ease {
        private Ease() {}

        static float outBack(float t) {
            // Input is clamped to 0..1 and the overshoot fixed at 1.7, so the star's scale settles
            // at exactly 1.
            return com.milelor.fwip.client.render.Ease.outBack(Mth.clamp(t, 0.0f, 1.0f), 1.7f);
        }
    }

}
