package com.milelor.fwip.client.movement2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.movement.AnchorEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws the anchor with its dig-in pose and a chain of links from its ring to the host's tie
 * point, or to an open hook lying beside it when there is no host.
 */
public final class AnchorRenderer extends EntityRenderer<AnchorEntity, AnchorRenderer.State> {

    public static final Identifier ANCHOR_MODEL = Fwip.id("anchor/anchor");
    public static final Identifier LINK_MODEL = Fwip.id("anchor/chain_link");
    public static final Identifier HOOK_MODEL = Fwip.id("anchor/hook");
    public static final Identifier ANCHOR_TEXTURE = Fwip.id("textures/entity/anchor/anchor.png");
    public static final Identifier CHAIN_TEXTURE = Fwip.id("textures/entity/anchor/chain.png");

    /** Distance between link centres along the chain. */
    private static final double LINK_PITCH = 0.21;

    /**
     * Filled each frame by extractRenderState. The submit methods read only this, never the
     * entity.
     */
    public static final class State extends EntityRenderState {
        int phase;
        float lean;
        /** Ticks (+partial) since the anchor dug in; negative while in flight. */
        float sinceLanding = -1.0F;
        /** 0..1 while being dragged to the next anchor; 0 when not being taken. */
        float leaving;
        float age;
        boolean hooked;

        /** Anchor -> ring, world offset (render position is the anchor's). */
        Vec3 ring = Vec3.ZERO;
        /** Anchor -> chain end (the tie-in point), world offset. */
        Vec3 end = Vec3.ZERO;
        /** The sag is solved to this length. */
        double chainLength;
        int endLight;
        boolean hasHost;
        boolean chain;
        /** Draws an open hook on the chain end when there is no host. */
        boolean openHook;
    }

    /**
     * Dig-in keyframes: {ticks since landing, sink in pixels, lean in degrees}.
     */
    private static final float[][] DIG = {
        {0, 0, 0},
        {1.5f, 2, 4},
        {3, 1.6f, 9},
        {5, 2.4f, 12},
        {7, 2.5f, 13},
    };

    public AnchorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.45F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(AnchorEntity e, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        if (super.shouldRender(e, frustum, camX, camY, camZ, partialTicks)) {
            return true;
        }
        // The chain runs to the host; keep drawing it while only the host is in frame.
        var host = e.host();
        // Tests the box that spans both entities, so a chain crossing the view still draws when
        // the anchor itself is out of frame.
        return host != null && frustum.isVisible(host.getBoundingBox().minmax(e.getBoundingBox()));
    }

    @Override
    protected AABB getBoundingBoxForCulling(AnchorEntity e, float partialTicks) {
        return super.getBoundingBoxForCulling(e, partialTicks).inflate(1.0);
    }

    @Override
    public void extractRenderState(AnchorEntity e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.phase = e.phase();
        s.lean = e.lean();
        // Includes the partial tick so the fall wobble and the chain thrum move smoothly between
        // ticks.
        s.age = e.tickCount + pt;
        s.hooked = e.hooked();

        long now = e.level().getGameTime();
        // Phase 4 keeps counting from landedAt even when isSet is false, so a taken anchor holds
        // its dug-in pose. The floor at 0 stops a landedAt ahead of the clock from giving a
        // negative value. Example: landed at 100, now 103, partial 0.5 gives 3.5, between the DIG
        // keys at 3 and 5.
        s.sinceLanding = !e.isSet() && s.phase != 4
                ? -1.0F : Math.max(0.0F, now - e.landedAt() + pt);

        // Sinks away while being taken.
        s.leaving = 0.0F;
        if (s.phase == 4) {
            // The clamp caps the extra sink in digSink at 1.35 blocks.
            s.leaving = Mth.clamp(Movement2Client.leaveProgress(e, pt), 0.0F, 1.0F);
        }

        // One anchor pose for anchor and chain end, so the ring never floats.
        Vec3 origin = e.getPosition(pt);
        Vec3 ringWorld = origin.add(ringOffset(s));
        // Adding origin and then subtracting it leaves the ring as ringOffset(s). Both ring and
        // end are offsets from the render position, which is where the pose stack starts.
        s.ring = ringWorld.subtract(origin);

        var host = e.host();
        s.hasHost = host != null;
        s.chain = false;
        s.openHook = false;
        // Means phase 4, or phase 0 with no host. The chain and openHook flags were already reset
        // above, so nothing is drawn.
        if (s.phase == 4 || s.phase == 0 && host == null) {
            return;
        }

        if (host != null) {
            Vec3 end = DartTiePoints.anchor(host, s.hooked, pt);
            s.end = end.subtract(origin);
            // Floored at 0.5 so the slack and sag in submitChain always have a positive length to
            // work with.
            s.chainLength = Math.max(e.chainLength(), 0.5);
            s.endLight = Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(host, pt);
            s.chain = true;
        } else if (s.phase == 3 || s.phase == 1) {
            // No host: the open hook hangs on the chain end beside the anchor.
            double a = Math.toRadians(s.lean + 90.0);
            // Lies 1.35 blocks out in the same horizontal direction the dug-in ring leans, at the
            // ground height that submitChain uses.
            s.end = new Vec3(Math.cos(a) * 1.35, 0.035, Math.sin(a) * 1.35);
            // Longer than the ring-to-hook distance in every dig pose (about 1.75 upright, 1.4
            // fully dug in), so the chain always sags.
            s.chainLength = 1.9;
            s.endLight = s.lightCoords;
            s.chain = true;
            s.openHook = true;
        }
    }

    /** How far the anchor is sunk, in blocks: the dig-in plus the sink while leaving. */
    private static float digSink(State s) {
        // The DIG sink is in pixels, so it is divided by 16. Example: at 5 ticks, 2.4 px is 0.15
        // blocks. Past 7 ticks the last row holds.
        float sink = s.sinceLanding >= 0.0F ? key(DIG, s.sinceLanding, 1) / 16.0f : 0.0F;
        return sink + s.leaving * 1.35f;
    }

    /** Tilt from the dig-in, in degrees. */
    private static float digLean(State s) {
        return s.sinceLanding >= 0.0F ? key(DIG, s.sinceLanding, 2) : 0.0F;
    }

    /** Where the chain meets the anchor ring, relative to the anchor position,
     *  following the anchor's lean and dig. */
    private static Vec3 ringOffset(State s) {
        // Tilt by the dig lean, as in submit.
        double tilt = Math.toRadians(digLean(s));
        // Must mirror the sink, yaw and tilt order in submit, or the chain end drifts off the
        // model's ring. Example: a 13° dig lean gives y 1.12 and z 0.26 before the sink.
        double theta = -Math.toRadians(s.lean);
        double y = Math.cos(tilt) * 1.15;
        double z = Math.sin(tilt) * 1.15;
        // Rotate around Y by lean, matching the pose stack below.
        return new Vec3(z * Math.sin(theta), y - digSink(s), z * Math.cos(theta));
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        FwipModel anchor = FwipModels.get(ANCHOR_MODEL);
        int light = s.lightCoords;

        poseStack.pushPose();
        // Sinks before rotating, so the drop is straight down in world space, matching y - digSink
        // in ringOffset.
        poseStack.translate(0.0F, -digSink(s), 0.0F);
        // Yaw by the lean.
        poseStack.rotate(new Quaternionf().rotationY((float) -Math.toRadians(s.lean)));
        // Wobble while falling; tilt by the dig lean once landed.
        float fallWobble = s.sinceLanding < 0.0F ? Mth.sin(s.age * 0.9f) * 3.0f : 0.0f;
        poseStack.rotate(new Quaternionf().rotationX((float) Math.toRadians(digLean(s) + fallWobble)));
        poseStack.translate(-0.5F, 0.0F, -0.5F); // centre the model on the entity

        if (anchor != null) {
            anchor.submit(poseStack, collector,
                    RenderTypes.entityCutout(ANCHOR_TEXTURE), null, false, null,
                    light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        }
        // Popped before the chain, whose points are offsets on world axes and are not tilted with
        // the model.
        poseStack.popPose();

        if (s.chain) {
            submitChain(s, poseStack, collector);
        }
        super.submit(s, poseStack, collector, camera);
    }

    /**
     * Draws the chain from the ring to the end as a row of links along a
     * sagging curve. The sag comes from the chain's slack; a taut chain
     * thrums slightly sideways.
     */
    private static void submitChain(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        FwipModel link = FwipModels.get(LINK_MODEL);
        if (link == null) {
            return;
        }
        RenderType type = RenderTypes.entityCutout(CHAIN_TEXTURE);

        Vec3 a = s.ring;
        Vec3 b = s.end;
        Vec3 span = b.subtract(a);
        double d = span.length();
        if (d < 0.001) {
            return;
        }
        // The 0.001 guard above keeps this division by d finite.
        Vec3 u = span.scale(1.0 / d);
        // Sag from the slack: sqrt(3 * d * slack / 8), capped so a long
        // chain cannot hang too deep.
        double slack = Math.max(0.0, s.chainLength - d);
        // Inverts the shallow-parabola length L ≈ d + 8·sag²/(3d). Example: d 2 with length 2.5
        // gives slack 0.5 and sag sqrt(0.375) ≈ 0.61, under the 1.1 cap.
        double sag = Math.min(0.45 * d + 0.20, Math.sqrt(3.0 * d * slack / 8.0));
        // Bend toward gravity (projected off the chord), or sideways when the
        // chord is near vertical. Keep the middle above the ground.
        Vec3 down = new Vec3(0, -1, 0);
        // Its length is the sine of the chord's angle from vertical. Below 0.25 the chord is
        // within about 14.5° of vertical.
        Vec3 n = down.subtract(u.scale(down.dot(u)));
        if (n.length() < 0.25) { // near vertical: bend sideways instead
            double lr = Math.toRadians(s.lean + 90.0);
            Vec3 side = new Vec3(Math.cos(lr), 0.0, Math.sin(lr));
            n = side.subtract(u.scale(side.dot(u)));
        }
        n = n.normalize();
        double ground = 0.035; // height the sagging middle may not go below
        double midY = (a.y + b.y) * 0.5 + n.y * sag;
        // Only a downward bend is limited. The sag shrinks until the midpoint sits at the ground
        // height, never below 0.
        if (n.y < -0.1 && midY < ground) {
            sag = Math.max(0.0, ((a.y + b.y) * 0.5 - ground) / -n.y);
        }
        // Taut: a small side-to-side thrum.
        boolean taut = slack < 0.05;
        Vec3 thrumAxis = u.cross(n).normalize();
        double thrum = taut ? Mth.sin(s.age * 2.6f) * 0.018 : 0.0;

        // Arc-length table over 32 samples, so links are spaced evenly along the curve rather than
        // evenly in t.
        int samples = 32;
        double[] acc = new double[samples + 1];
        Vec3 prev = curve(a, span, n, sag, thrumAxis, thrum, 0);
        for (int i = 1; i <= samples; i++) {
            Vec3 p = curve(a, span, n, sag, thrumAxis, thrum, (double) i / samples);
            acc[i] = acc[i - 1] + p.distanceTo(prev);
            prev = p;
        }
        double total = acc[samples];
        // Rounding up keeps the spacing at or below LINK_PITCH. Example: a length of 1.0 gives
        // ceil(4.76) = 5 links at 0.2 apart.
        int count = Math.max(2, (int) Math.ceil(total / LINK_PITCH));

        // Light blends from the anchor's to the chain end's along the chain.
        int lightA = s.lightCoords;
        int lightB = s.endLight;
        for (int k = 0; k < count; k++) {
            // Each link sits at the middle of its own equal share of the length.
            double target = (k + 0.5) * total / count;
            int j = 1;
            while (j < samples && acc[j] < target) {
                j++;
            }
            // A zero-length sample step would divide by zero, so f falls back to 0.
            double f = (acc[j] - acc[j - 1]) < 1.0e-9
                    ? 0.0 : (target - acc[j - 1]) / (acc[j] - acc[j - 1]);
            double t = (j - 1 + f) / samples;
            Vec3 p = curve(a, span, n, sag, thrumAxis, thrum, t);
            // Tangent: the chord plus the slope of the sag.
            Vec3 tan = span.add(n.scale(sag * 4.0 * (1.0 - 2.0 * t)));
            if (tan.lengthSqr() < 1.0e-9) {
                tan = u;
            }
            tan = tan.normalize();
            // Block and sky light are blended separately, because blending the packed value would
            // mix its fields.
            int light = LightCoordsUtil.pack(
                    (int) Mth.lerp(t, LightCoordsUtil.block(lightA), LightCoordsUtil.block(lightB)),
                    (int) Mth.lerp(t, LightCoordsUtil.sky(lightA), LightCoordsUtil.sky(lightB)));

            poseStack.pushPose();
            poseStack.translate(p.x, p.y, p.z);
            // Align each link with the tangent; every other link is turned a
            // quarter turn.
            poseStack.rotate(new Quaternionf().rotationTo(
                    0.0F, 0.0F, 1.0F, (float) tan.x, (float) tan.y, (float) tan.z));
            // Alternate links turn 90° about the tangent, so neighbours sit crossed like a real
            // chain.
            poseStack.rotate(new Quaternionf().rotationZ(k % 2 == 0 ? 0.0F : Mth.HALF_PI));
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            link.submit(poseStack, collector, type, null, false, null,
                    light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
            poseStack.popPose();
        }

        // The open hook at the chain end when there is no host.
        if (s.openHook) {
            FwipModel hook = FwipModels.get(HOOK_MODEL);
            if (hook != null) {
                poseStack.pushPose();
                poseStack.translate(b.x, b.y, b.z);
                poseStack.rotate(new Quaternionf().rotationY((float) -Math.toRadians(s.lean)));
                poseStack.rotate(new Quaternionf().rotationX(Mth.HALF_PI));
                poseStack.translate(-0.5F, -0.5F, -0.5F);
                hook.submit(poseStack, collector, type, null, false, null,
                        s.lightCoords, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
                poseStack.popPose();
            }
        }
    }

    /** Chord plus the sag bow, with a side thrum fading at both ends. */
    private static Vec3 curve(Vec3 a, Vec3 span, Vec3 n, double sag, Vec3 thrumAxis, double thrum, double t) {
        // The bow is 0 at both ends and 1 at t = 0.5, so the midpoint is offset by exactly sag.
        // The thrum's sin(tπ) also keeps both ends fixed.
        double bulge = 4.0 * t * (1.0 - t);
        return a.add(span.scale(t)).add(n.scale(sag * bulge))
            .add(thrumAxis.scale(thrum * Math.sin(t * Math.PI)));
    }

    /** Smoothstep-interpolated keyframe lookup. {@code [t, a, b]} rows. */
    static float key(float[][] keys, float t, int column) {
        // Expects rows sorted by time. Before the first row it returns the first value, past the
        // last row the last value. A zero span jumps to the later key.
        if (t <= keys[0][0]) {
            return keys[0][column];
        }
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float span = keys[i][0] - keys[i - 1][0];
                float f = span <= 0.0F ? 1.0F : (t - keys[i - 1][0]) / span;
                // Smoothstep between keys.
                f = f * f * (3.0F - 2.0F * f);
                return Mth.lerp(f, keys[i - 1][column], keys[i][column]);
            }
        }
        return keys[keys.length - 1][column];
    }
}
