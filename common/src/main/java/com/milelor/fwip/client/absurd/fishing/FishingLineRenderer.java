package com.milelor.fwip.client.absurd.fishing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingLine;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingPhysics;
import com.milelor.fwip.dart.behavior.absurd.fishing.RealityChunk;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Reality Line: a fine black tether sagging between the owner's blowgun and its far end. The
 * {@code kind()} decides what the far end is attached to:
 *  <ul>
 *   <li><b>0 / 2 / 3:</b> a dart entity, at the point where its barb sinks in.</li>
 *   <li><b>1:</b> a dart stuck in a living host ({@code serial} names which), or the host's
 *       body when that dart is unknown.</li>
 *   <li><b>4:</b> the bobbing moon dart, which is also drawn here.</li>
 *   <li><b>5 / 6:</b> a reality chunk.</li>
 *  </ul>
 *  The near end always leaves the owner's blowgun, in the main or off hand.
 */
public final class FishingLineRenderer extends EntityRenderer<FishingLine, FishingLineRenderer.State> {

    private static final int SEGMENTS = 24;
    private static final int LINE_COLOR = 0xFF000000;

    public FishingLineRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean affectedByCulling(FishingLine line) {
        // The tether runs between the owner and another anchor, so this entity's own box is not
        // used to cull it.
        return false;
    }

    @Override
    public boolean shouldRender(FishingLine line, Frustum culler,
            double camX, double camY, double camZ, float partialTicks) {
        // Draw only while the owner is known to this level.
        return line.level().getEntity(line.ownerEntityId()) != null
                && super.shouldRender(line, culler, camX, camY, camZ, partialTicks);
    }

    @Override
    public void extractRenderState(FishingLine line, State s, float pt) {
        super.extractRenderState(line, s, pt);
        Level level = line.level();
        Entity owner = level.getEntity(line.ownerEntityId());
        Vec3 origin = line.getPosition(pt);
        s.time = line.tickCount + pt;
        s.moon = line.kind() == FishingLine.MOON;
        s.barbed = line.barbed();
        s.bob = s.moon ? Mth.sin(s.time * 0.21F) * 0.035F - 0.02F : 0.0F;
        s.tilt = s.moon ? Mth.sin(s.time * 0.13F) * 8.0F : 0.0F;

        Vec3 hook = hookPoint(line, level, pt);
        if (owner instanceof Player p && hook != null) {
            s.hasLine = true;
            // Both ends are stored relative to this entity's interpolated position, because submit
            // draws in a pose centred there.
            s.start = blowgunTip(p, pt, line.offhand()).subtract(origin);
            s.end = hook.subtract(origin);
            s.length = line.length();
            // A taut line gets slack 0, so only the small constant droop remains.
            boolean taut = line.reeling() || line.kind() == FishingLine.FLYING
                    || line.kind() == FishingLine.CHUNK;
            // This is the length held beyond the straight distance from reel point to hook, never
            // negative. Length 10 at distance 7 gives slack 3.
            s.slack = taut ? 0.0F : (float) Math.max(0.0,
                    line.length() - FishingPhysics.reelPoint(p, pt).distanceTo(hook));
            s.strain = line.strain();
        } else {
            s.hasLine = false;
        }
    }

    /** The far end of the line, or null when its anchor is not known here. */
    static @Nullable Vec3 hookPoint(FishingLine line, Level level, float pt) {
        switch (line.kind()) {
            case 0, 2, 3 -> {
                if (!(level.getEntity(line.targetId()) instanceof DartEntity d)) return null;
                // Where the barb sits: the sunk fraction of the model's length, a little deeper
                // when the dart is in the ground.
                DartModels.Visual v = DartModels.get(DartTypes.FISHING_REALITY, d.isBarbed());
                float ahead = v.length() * DartModels.sinkFraction()
                        + (d.isInGroundPublic() ? 0.03F : 0.0F);
                Vec3 dir = FishingPhysics.dartDirection(d);
                // The scale is negative whenever ahead is under the model length. A model 1.0 long
                // with sink fraction 0.3, out of the ground, steps back 0.7 against the dart's
                // direction.
                return d.getPosition(pt).add(dir.scale(ahead - v.length()));
            }
            case 1 -> {
                if (!(level.getEntity(line.targetId()) instanceof LivingEntity host)) return null;
                // A negative serial skips the lookup and falls back to the body, 60% of the way
                // up.
                StuckDart d = line.serial() >= 0 ? ClientState.dart(host.getId(), line.serial()) : null;
                if (d == null) {
                    // No stuck dart known: anchor to the body instead.
                    return host.getPosition(pt).add(0.0, host.getBbHeight() * 0.6, 0.0);
                }
                return FishingPhysics.stuckAttach(host, d, pt);
            }
            case 5, 6 -> {
                if (!(level.getEntity(line.targetId()) instanceof RealityChunk chunk)) return null;
                return RealityChunkRenderer.worldHookPoint(chunk, pt);
            }
            case 4 -> {
                // The tip rides the bobber, raised by part of the dart's own length.
                float len = DartModels.get(DartTypes.FISHING_REALITY, line.barbed()).length();
                return line.getPosition(pt).add(0.0,
                        Mth.sin((line.tickCount + pt) * 0.21F) * 0.035F - 0.02F + len * 0.55F, 0.0);
            }
            default -> {
                return null;
            }
        }
    }

    /** Where the line leaves the owner's blowgun. */
    static Vec3 blowgunTip(Player owner, float pt, boolean offhand) {
        Minecraft mc = Minecraft.getInstance();
        // The line leaves the main hand normally, the off hand when the line says so.
        HumanoidArm arm = offhand
                ? owner.getMainArm().getOpposite() : owner.getMainArm();
        // A left arm mirrors the sideways offset.
        int invert = arm == HumanoidArm.RIGHT ? 1 : -1;
        float swing = owner.getSwingAnimation(pt);
        // This is 0 at swing 0 and 1 and peaks at 1 when swing is 0.25.
        float swingSway = Mth.sin(Mth.sqrt(swing) * (float) Math.PI);

        Camera camera = mc.gameRenderer.mainCamera();
        if (mc.options.getCameraType().isFirstPerson() && owner == mc.player) {
            // First person: a point on the camera's near plane, swaying with the arm swing, so
            // the tether follows wherever the eyes turn.
            float fov = mc.options.fov().get();
            // fov 70 gives a scale of about 13.7, and fov 90 gives about 10.7.
            double scale = 960.0 / fov;
            Vec3 view = camera.getNearPlane(fov)
                    .getPointOnPlane(invert * 0.39F, -0.25F)
                    .scale(scale)
                    .yRot(swingSway * 0.5F)
                    .xRot(-swingSway * 0.7F);
            return owner.getEyePosition(pt).add(view);
        }

        // Third person (and other players as seen from here): a body-locked spot out to the side
        // and in front of the eyes.
        float yaw = Mth.lerp(pt, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        float scale = owner.getScale();
        double right = invert * 0.42 * scale;
        double forward = 0.58 * scale;
        float yOff = owner.isCrouching() ? -0.1875F : 0.0F;
        // This rotates the local (right, forward) offset by body yaw. At yaw 0 with the right arm,
        // x is −0.42·scale and z is +0.58·scale.
        return owner.getEyePosition(pt).add(-cos * right - sin * forward,
                yOff - 0.12 * scale, -sin * right + cos * forward);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (s.hasLine) {
            final float width = Minecraft.getInstance().gameRenderer.gameRenderState()
                    .windowRenderState.appropriateLineWidth;
            final Vec3 start = s.start;
            final Vec3 end = s.end;
            // The sag grows with the SLACK — the length held beyond the taut span — plus a
            // small constant droop proportional to the span.
            double span = start.distanceTo(end);
            double slack = s.slack;
            // The sag below the chord is the depth of a shallow parabola whose arc exceeds the
            // span by the slack (arc ≈ span + 8·d²/(3·span), solved for d). For example, span 8
            // and slack 0.5 give sqrt(1.5) ≈ 1.22, which is capped at half the span, plus a 0.096
            // droop.
            double sag = Math.min(span * 0.5, Math.sqrt(3.0 * span * slack / 8.0))
                    + span * 0.012;
            // Under strain the line shivers: a thin transverse wobble on top of the sag,
            // strongest mid-span, growing as the strain climbs.
            float tremble = s.strain > 0 ? Math.min(1.0F, s.strain / 10.0F) * 0.035F : 0.0F;
            collector.submitCustomGeometry(poseStack, RenderTypes.lines(), (pose, buffer) -> {
                for (int i = 0; i < SEGMENTS; i++) {
                    float t0 = i / (float) SEGMENTS;
                    float t1 = (i + 1) / (float) SEGMENTS;
                    Vec3 fromPoint = point(start, end, sag, t0, tremble, s.time);
                    Vec3 toPoint = point(start, end, sag, t1, tremble, s.time);
                    // Each segment is sent as a pair, and each vertex's normal points toward its
                    // partner.
                    vertex(buffer, pose, fromPoint, toPoint, width);
                    vertex(buffer, pose, toPoint, fromPoint, width);
                }
            });
        }
        if (s.moon) {
            DartModels.Visual v = DartModels.get(DartTypes.FISHING_REALITY, s.barbed);
            poseStack.pushPose();
            poseStack.translate(0.0F, s.bob, 0.0F);
            poseStack.rotateDegrees(Axis.ZP, s.tilt);
            poseStack.rotateDegrees(Axis.XP, -90.0F + s.tilt * 0.5F);
            // This shifts the model back along its length so it sits on the bobber, not hanging
            // from one end.
            poseStack.translate(0.0F, 0.0F, -v.length() * 0.45F);
            v.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor, false);
            poseStack.popPose();
        }
        super.submit(s, poseStack, collector, camera);
    }

    private static Vec3 point(Vec3 from, Vec3 to, double sag, float t, float tremble, float time) {
        double x = from.x + (to.x - from.x) * t;
        double y = from.y + (to.y - from.y) * t;
        double z = from.z + (to.z - from.z) * t;
        // 4·t·(1−t) is 0 at both ends and 1 at t = 0.5, so the anchors stay fixed and the midpoint
        // drops by exactly the sag.
        y -= sag * 4.0 * t * (1.0 - t);
        if (tremble > 0.0F) {
            // sin(t·π) is 0 at both ends, so the wobble never moves the anchors.
            double w = Math.sin(t * Math.PI) * tremble * Math.sin(time * 5.1 + t * 9.0);
            x += w;
            z -= w * 0.6;
        }
        return new Vec3(x, y, z);
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 p, Vec3 toward, float width) {
        float nx = (float) (toward.x - p.x);
        float ny = (float) (toward.y - p.y);
        float nz = (float) (toward.z - p.z);
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length segment would divide by zero, so the normal falls back to straight up.
        if (len < 1e-6F) {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        } else {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(LINE_COLOR)
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(width);
    }

    public static final class State extends EntityRenderState {
        boolean hasLine;
        Vec3 start = Vec3.ZERO;
        Vec3 end = Vec3.ZERO;
        float length;
        float slack;
        int strain;
        boolean moon;
        boolean barbed;
        float bob;
        float tilt;
        float time;
    }
}
