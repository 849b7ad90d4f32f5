/*
 * Draws a floating block payload entity as individual moving blocks turned about its center, plus
 * an optional dart stuck at a hook point. extractRenderState copies the size, bob, tumble
 * rotation, drawable blocks with their offsets, and dart data into a reused State. submit then
 * replays that State under a pose stack that lifts, rotates and re-centers the payload. rotation
 * and bob are shared by extraction and worldHookPoint, so the computed hook point follows the same
 * transform as the drawn dart.
 */
package com.milelor.fwip.client.absurd.fishing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.fishing.RealityChunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renders the captured chunk tumbling mid-air: every {@link RealityChunk.ClientBlock}
 * with a model render shape is drawn in its block state via {@code MovingBlockRenderState},
 * plus the hooked dart when one is attached.
 */
public final class RealityChunkRenderer extends EntityRenderer<RealityChunk, RealityChunkRenderer.State> {
    /**
     * Tumble speed in degrees per tick; rotation converts it to radians, so after 30 ticks the
     * angle is 90 degrees.
     */
    private static final float TUMBLE = 3.0F;

    /**
     * Per-frame snapshot: blocks and offsets are parallel lists read by the same index in submit,
     * and hook is measured from the payload's minimum corner.
     */
    public static final class State extends EntityRenderState {
        final List<MovingBlockRenderState> blocks = new ArrayList<>();
        final List<Vector3f> offsets = new ArrayList<>();
        float sx, sy, sz;
        float bob;
        final Quaternionf rotation = new Quaternionf();
        boolean hasDart;
        boolean barbed;
        final Vector3f hook = new Vector3f();
        final Vector3f hookDir = new Vector3f();
    }

    public RealityChunkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.9F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /** Inflate the culling box so a tumbling payload isn't culled away. */
    @Override
    protected AABB getBoundingBoxForCulling(RealityChunk entity, float partialTicks) {
        // Each side grows by 1.5 blocks, so a 2-wide box is tested as 5 wide, leaving room for
        // rotated corners.
        return super.getBoundingBoxForCulling(entity, partialTicks).inflate(1.5);
    }

    @Override
    public boolean shouldRender(RealityChunk entity, Frustum culler,
                                double camX, double camY, double camZ, float partialTicks) {
        return super.shouldRender(entity, culler, camX, camY, camZ, partialTicks);
    }

    /** Tumble spin around an axis seeded by the entity id; no spin in mode 1. */
    static Quaternionf rotation(RealityChunk e, float partialTicks, Quaternionf out) {
        if (e.mode() == RealityChunk.CLOUD) {
            return out.identity();
        }
        // Angle in radians; at tickCount 60 with partialTicks 0 it is 180 degrees, or pi.
        float angle = (e.tickCount + partialTicks) * TUMBLE * (float) (Math.PI / 180.0);
        // Fractional part of id times 0.618 scaled to a full turn; id 1 gives about 0.618 times 2
        // pi, roughly 3.88 radians, so neighbouring ids get different axes.
        float phase = (e.getId() * 0.6180339F % 1.0F) * (float) (Math.PI * 2.0);
        // Horizontal direction from the phase with a fixed 0.35 upward tilt, normalized so
        // rotateAxis gets a unit axis.
        Vector3f axis = new Vector3f(Mth.sin(phase), 0.35F, Mth.cos(phase)).normalize();
        // Resetting first matters because extractRenderState passes the reused state.rotation,
        // which would otherwise compound frame after frame.
        return out.identity().rotateAxis(angle, axis);
    }

    static float bob(RealityChunk e, float partialTicks) {
        // Bob only in CLOUD mode: amplitude 0.08 blocks, period about 63 ticks (2 pi / 0.1); other
        // modes stay level.
        return e.mode() == RealityChunk.CLOUD
                ? Mth.sin((e.tickCount + partialTicks) * 0.1F) * 0.08F
                : 0.0F;
    }

    /** World position of the dart's hook point, with tumble and bob applied
     *  the same way as in {@link #submit}. */
    static Vec3 worldHookPoint(RealityChunk e, float partialTicks) {
        Quaternionf q = rotation(e, partialTicks, new Quaternionf());
        Vector3fc h = e.hookOffset();
        Vector3fc dir = e.hookDirection();
        float sx = e.sizeX(), sy = e.sizeY(), sz = e.sizeZ();
        // Same model lookup as submit, so the length used here matches the drawn dart.
        var v = DartModels.get(DartTypes.FISHING_REALITY, e.dartBarbed());
        // step back along the hook direction by the part of the model that isn't sunk in
        float back = v.length() * (1.0F - DartModels.sinkFraction());
        // Shifts the hook from corner-relative to center-relative coordinates so the rotation
        // pivots about the payload center, as submit does.
        Vector3f p = new Vector3f(h.x() - sx / 2, h.y() - sy / 2, h.z() - sz / 2);
        // Moves against the hook direction; with direction (0,0,1) and back 0.6, z drops by 0.6.
        p.sub(dir.x() * back, dir.y() * back, dir.z() * back);
        q.transform(p);
        Vec3 base = e.getPosition(partialTicks);
        // Adds sy/2 plus bob on y because submit lifts by that amount before rotating, while x and
        // z stay centered on the entity position.
        return new Vec3(
                base.x + p.x, base.y + sy / 2 + p.y + bob(e, partialTicks), base.z + p.z);
    }

    @Override
    public void extractRenderState(RealityChunk entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // The State is reused across frames, so old blocks would pile up without clearing.
        state.blocks.clear();
        state.offsets.clear();
        state.sx = entity.sizeX();
        state.sy = entity.sizeY();
        state.sz = entity.sizeZ();
        state.bob = bob(entity, partialTicks);
        rotation(entity, partialTicks, state.rotation);

        Vec3 base = entity.getPosition(partialTicks);
        // Minimum corner of the unrotated payload in the world, used only to choose lighting and
        // biome positions.
        Vec3 corner = new Vec3(
                base.x - state.sx / 2, base.y + state.bob, base.z - state.sz / 2);
        // Outside a client level, biome and lighting fields are left unset on each block state.
        ClientLevel level = entity.level() instanceof ClientLevel cl ? cl : null;
        for (RealityChunk.ClientBlock b : entity.blocks()) {
            // Blocks and offsets are only ever added together below, so skipping here keeps the
            // two lists aligned.
            if (b.state().getRenderShape() != RenderShape.MODEL) {
                continue;
            }
            MovingBlockRenderState m = new MovingBlockRenderState();
            m.blockState = b.state();
            // Seed position mixes the entity id into x, so the same layout in two payloads can
            // pick different model variants while staying stable per frame.
            m.randomSeedPos = new BlockPos(b.x() * 31 + entity.getId(), b.y(), b.z() * 17);
            // Block centers get +0.5 before rounding down. Lighting is therefore sampled from the
            // untumbled layout.
            m.blockPos = BlockPos.containing(corner.x + b.x() + 0.5, corner.y + b.y() + 0.5, corner.z + b.z() + 0.5);
            if (level != null) {
                m.biome = level.getBiome(m.blockPos);
                m.cardinalLighting = level.cardinalLighting();
                m.lightEngine = level.getLightEngine();
            }
            state.blocks.add(m);
            state.offsets.add(new Vector3f(b.x(), b.y(), b.z()));
        }
        state.hasDart = entity.hasDart();
        state.barbed = entity.dartBarbed();
        Vector3fc h = entity.hookOffset();
        Vector3fc d = entity.hookDirection();
        // Values are copied into the state's own vectors instead of keeping the entity's objects.
        state.hook.set(h.x(), h.y(), h.z());
        state.hookDir.set(d.x(), d.y(), d.z());
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // lift to the payload's vertical center, tumble, then re-center on the footprint
        poseStack.translate(0, state.sy / 2 + state.bob, 0);
        poseStack.rotate(state.rotation);
        poseStack.translate(-state.sx / 2, -state.sy / 2, -state.sz / 2);
        // Each block is offset by whole blocks inside the rotated frame; push and pop stop offsets
        // from adding up.
        for (int i = 0; i < state.blocks.size(); i++) {
            Vector3f o = state.offsets.get(i);
            poseStack.pushPose();
            poseStack.translate(o.x, o.y, o.z);
            collector.submitMovingBlock(poseStack, state.blocks.get(i), state.outlineColor);
            poseStack.popPose();
        }
        if (state.hasDart) {
            var v = DartModels.get(DartTypes.FISHING_REALITY, state.barbed);
            poseStack.pushPose();
            poseStack.translate(state.hook.x, state.hook.y, state.hook.z);
            float h = Mth.sqrt(state.hookDir.x * state.hookDir.x + state.hookDir.z * state.hookDir.z);
            // Yaw from x and z, pitch from y against horizontal length h; direction (0,0,1) gives
            // yaw 0, turned to 180, and pitch 0.
            float yRot = (float) (Mth.atan2(state.hookDir.x, state.hookDir.z) * Mth.RAD_TO_DEG);
            float xRot = (float) (Mth.atan2(state.hookDir.y, h) * Mth.RAD_TO_DEG);
            poseStack.rotateDegrees(Axis.YP, yRot + 180.0F);
            poseStack.rotateDegrees(Axis.XP, xRot);
            // sink part of the model into the hook point
            poseStack.translate(0, 0, -v.length() * DartModels.sinkFraction());
            v.submit(poseStack, collector, state.lightCoords,
                    OverlayTexture.NO_OVERLAY, state.outlineColor, false);
            poseStack.popPose();
        }
        // Popping first lets the base class draw with the unrotated entity pose.
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
