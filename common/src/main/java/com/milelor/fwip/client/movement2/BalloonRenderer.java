/*
 * Draws a balloon entity as a model that tilts, spins, bobs and grows with an inflation curve,
 * plus a string that runs either to its host's tie point or hangs as a loose tail.
 * extractRenderState reads the entity once per frame into State: colour index, inflation scale,
 * whether it is tied, the host id, and an up vector taken from the tie geometry or from horizontal
 * motion. submit then works only from State. It draws the model inside a nested pose and passes
 * the same bob offset to submitString, which builds the string as a ribbon in a geometry callback
 * that looks the host up again by its id.
 */
package com.milelor.fwip.client.movement2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.movement.BalloonEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BalloonRenderer extends EntityRenderer<BalloonEntity, BalloonRenderer.State> {

    public static final Identifier MODEL = Fwip.id("balloon/balloon");

    private static final String[] COLOURS = {"red", "blue", "yellow", "green", "purple", "pink"};
    /**
     * Indexed like COLOURS, so State.colour picks the matching texture; the static block below
     * fills it by name, for example index 1 gives balloon_blue.png.
     */
    private static final Identifier[] TEXTURES = new Identifier[COLOURS.length];

    static {
        for (int i = 0; i < COLOURS.length; i++) {
            TEXTURES[i] = Fwip.id("textures/entity/balloon/balloon_" + COLOURS[i] + ".png");
        }
    }

    public static final class State extends EntityRenderState {
        int colour;
        float size;
        float age;
        boolean tied;
        /** The host's entity id, looked up again when the string is drawn. */
        int hostId = -1;
        /**
         * The tie offset on the host, copied from the entity and passed to DartTiePoints.balloon
         * in both extractRenderState and the string callback.
         */
        Vector3f attach = new Vector3f();
        /**
         * Unit vector the model's +Y is rotated onto; reset to straight up whenever the computed
         * direction is too short to normalize.
         */
        final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        float drift;
        float driftX;
        float driftZ;
        float partialTick;
    }

    public BalloonRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(BalloonEntity e, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        if (super.shouldRender(e, frustum, camX, camY, camZ, partialTicks)) {
            return true;
        }
        // The string runs to the host: keep drawing it while only the host is in frame.
        var host = e.host();
        // The union of the host's and balloon's boxes covers the whole string span, so the string
        // still draws when the balloon alone is off screen.
        return host != null && frustum.isVisible(host.getBoundingBox().minmax(e.getBoundingBox()));
    }

    /**
     * Inflation keyframes: {@code [progress, scale]}, overshooting before
     * settling at full size.
     */
    private static final float[][] INFLATE = {
        {0.00f, 0.08f}, {0.25f, 0.34f}, {0.55f, 0.78f},
        {0.75f, 1.10f}, {0.88f, 0.96f}, {1.00f, 1.00f},
    };

    /** Progress [0..1] -> scale, smoothstep-interpolated between keys. */
    static float key(float[][] keys, float t) {
        if (t <= keys[0][0]) {
            // Before the first key the first scale is held; past the last key the loop ends and
            // the last row's 1.00 is returned. A zero-length span between duplicate times jumps
            // straight to the later key. Example: t = 0.4 lies between 0.25 and 0.55, so f = 0.5,
            // which smoothstep keeps at 0.5, giving 0.34 + 0.5 * 0.44 = 0.56.
            return keys[0][1];
        }
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float span = keys[i][0] - keys[i - 1][0];
                float f = span <= 0.0F ? 1.0F : (t - keys[i - 1][0]) / span;
                // Smoothstep between keys.
                f = f * f * (3.0F - 2.0F * f);
                return Mth.lerp(f, keys[i - 1][1], keys[i][1]);
            }
        }
        return keys[keys.length - 1][1];
    }

    /**
     * Segments per string, so each string has STEPS + 1 points.
     */
    static final int STEPS = 20;

    @Override
    public void extractRenderState(BalloonEntity e, State s, float partialTick) {
        super.extractRenderState(e, s, partialTick);
        s.partialTick = partialTick;
        // floorMod keeps negative colour values in range, for example -1 becomes 5.
        s.colour = Math.floorMod(e.colour(), COLOURS.length);
        long now = e.level().getGameTime();
        float t = e.inflation(now, partialTick);
        s.size = key(INFLATE, t);
        s.age = e.tickCount + partialTick;

        var host = e.host();
        // A host that is present but marked loose still counts as untied, and the balloon then
        // gets the loose tail and the motion lean.
        s.tied = host != null && !e.isLoose();
        s.hostId = host != null ? host.getId() : -1;
        s.attach.set(e.attach());

        Vec3 at = e.getPosition(partialTick);
        if (s.tied) {
            // The string leaves from where it is tied on the host.
            Vec3 tie = DartTiePoints.balloon(host, new Vec3(s.attach), partialTick);
            Vec3 d = at.subtract(tie);
            // Mostly buoyant, tilted toward where the host carries it.
            Vector3f u = new Vector3f((float) d.x * 0.75f, (float) d.y * 0.75f + (float) d.length() * 0.25f, (float) d.z * 0.75f);
            if (u.lengthSquared() > 1.0e-6F) {
                s.up.set(u.normalize());
            } else {
                s.up.set(0.0F, 1.0F, 0.0F);
            }
        } else {
            // Loose: lean slightly with the horizontal movement.
            Vec3 v = new Vec3(e.getX() - e.xo, 0.0, e.getZ() - e.zo);
            double h = v.length();
            // The lean grows with horizontal speed, capped.
            float lean = (float) Math.min(0.20, h * 3.0);
            if (h > 1.0e-5) {
                s.up.set((float) (v.x / h) * lean, 1.0f, (float) (v.z / h) * lean).normalize();
            } else {
                s.up.set(0.0F, 1.0F, 0.0F);
            }
            // The drift is only written for a loose balloon, and only the loose tail reads it.
            s.driftX = (float) v.x;
            s.driftZ = (float) v.z;
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        FwipModel model = FwipModels.get(MODEL);
        int light = s.lightCoords;
        // Gentle bob, shared by the balloon and the string's start.
        float bob = Mth.sin(s.age * 0.09f) * 0.03f;

        poseStack.pushPose();
        poseStack.translate(0.0f, bob, 0.0f);

        // Tilt to the up vector, then a slow spin and a breathing wobble.
        poseStack.pushPose();
        poseStack.rotate(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, s.up.x, s.up.y, s.up.z));
        poseStack.rotate(new Quaternionf().rotationY(s.age * 0.010f));
        float wob = Mth.sin(s.age * 0.18f) * 0.025f;
        // The height grows by wob while the width shrinks by half as much, so the balloon
        // stretches and squashes by no more than 2.5%.
        poseStack.scale(s.size * (1f - wob * 0.5f), s.size * (1f + wob), s.size * (1f - wob * 0.5f));
        // Centres the model horizontally but keeps its base at the origin, so the tilt, spin and
        // scale all pivot at the bottom, where the string leaves.
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        if (model != null) {
            model.submit(poseStack, collector,
                    RenderTypes.entityCutout(TEXTURES[s.colour]), null, false, null,
                    light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        }
        poseStack.popPose();

        // Called after the inner pop so the string is not tilted or scaled, but while the bob
        // translation is still in place.
        submitString(s, poseStack, collector, bob);
        poseStack.popPose();
        super.submit(s, poseStack, collector, camera);
    }

    /** A thin ribbon from the balloon to the host's tie point (tied), or a
     *  waving tail hanging below it (loose), in 20 segments. */
    private static void submitString(State s, PoseStack poseStack, SubmitNodeCollector collector, float bob) {
        // State fields are copied into locals, and attach into a new vector, so the callback reads
        // these values and not the State object.
        int light = s.lightCoords;
        double bx = s.x;
        // The bob is also in the pose, so subtracting it from the tie vector keeps the string's
        // far end on the tie point while its start moves with the balloon.
        double by = s.y + bob;
        double bz = s.z;
        int hostId = s.hostId;
        boolean tied = s.tied;
        Vector3f attach = new Vector3f(s.attach);
        float pt = s.partialTick;
        float age = s.age;
        float dx0 = s.driftX;
        float dz0 = s.driftZ;

        collector.submitCustomGeometry(poseStack, RenderTypes.leash(), (pose, buffer) -> {
            Vec3[] pts = new Vec3[STEPS + 1];
            if (tied) {
                var level = Minecraft.getInstance().level;
                Entity host = level != null ? level.getEntity(hostId) : null;
                if (!(host instanceof LivingEntity l)) {
                    // Without a level or a living host at the stored id, the callback returns
                    // early and no string is drawn.
                    return;
                }
                Vec3 tie = DartTiePoints.balloon(l, new Vec3(attach), pt);
                Vec3 d = tie.subtract(bx, by, bz);
                // A gentle curl so a taut string is not a straight line.
                for (int i = 0; i <= STEPS; i++) {
                    float t = i / (float) STEPS;
                    // The curl's amplitude shrinks by (1 - t), so it fades out toward the tie
                    // point.
                    double curl = Mth.sin(t * Mth.PI * 3f + age * 0.2f) * 0.015 * (1f - t);
                    pts[i] = new Vec3(d.x * t + curl, d.y * t, d.z * t - curl);
                }
            } else {
                // Loose: a waving tail hanging down, trailing against the drift.
                double len = 1.1;
                for (int i = 0; i <= STEPS; i++) {
                    float t = i / (float) STEPS;
                    double wave = Mth.sin(t * Mth.PI * 1.5f + age * 0.15f) * 0.09 * t;
                    // Both the sway and the drift trail grow toward the tip, and the trail grows
                    // quadratically against the motion. With driftX = 0.05, the tip shifts 0.3
                    // blocks toward -X.
                    pts[i] = new Vec3(wave - dx0 * 6f * t * t, -len * t,
                            Mth.cos(t * Mth.PI + age * 0.12f) * 0.05 * t - dz0 * 6f * t * t);
                }
            }
            ribbon(buffer, pose, pts, 0.028f, light);
        });
    }

    /** A quad strip along the points, drawn in two passes with crossed side
     *  vectors so the thin ribbon shows from every angle; alternate points
     *  are shaded darker. */
    static void ribbon(VertexConsumer b, PoseStack.Pose pose, Vec3[] pts, float width, int light) {
        int n = pts.length;
        for (int pass = 0; pass < 2; pass++) {
            for (int j = 0; j < n; j++) {
                // The second pass walks the points in reverse, so it starts at the last point,
                // where the first pass ended, and the strip carries on from there.
                int i = pass == 0 ? j : n - 1 - j;
                Vec3 p = pts[i];
                // A central difference of the neighbours, clamped at both ends, gives the local
                // direction of the string.
                Vec3 seg = pts[Math.min(n - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
                // The cross product with world up gives a horizontal side vector; a vertical
                // segment has none, so +X is used instead.
                Vec3 side = seg.cross(new Vec3(0, 1, 0));
                if (side.lengthSqr() < 1.0e-8) {
                    side = new Vec3(1, 0, 0);
                }
                side = side.normalize();
                // Second pass: turn the side a quarter turn around the segment.
                if (pass == 1) {
                    side = seg.cross(side).normalize();
                }
                // The shade depends on the point index and not on the pass, so both crossed strips
                // shade each point alike.
                float shade = i % 2 == 0 ? 1.0f : 0.82f;
                float r = 0.94f * shade;
                float g = 0.93f * shade;
                float bl = 0.88f * shade;
                float hw = width * 0.5f;
                b.addVertex(pose, (float) (p.x - side.x * hw), (float) (p.y - side.y * hw), (float) (p.z - side.z * hw))
                        .setColor(r, g, bl, 1.0f).setLight(light);
                b.addVertex(pose, (float) (p.x + side.x * hw), (float) (p.y + side.y * hw), (float) (p.z + side.z * hw))
                        .setColor(r, g, bl, 1.0f).setLight(light);
            }
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(BalloonEntity e, float partialTicks) {
        // The extra 1.5 blocks on each side keep the string within the culling box, including the
        // loose tail that hangs 1.1 blocks below.
        return super.getBoundingBoxForCulling(e, partialTicks).inflate(1.5, 1.5, 1.5);
    }
}
