/*
 * Renders an Orbit Pebbles ring as up to MAX small tumbling models. extractRenderState turns the
 * ring into per-pebble offsets, spin angles and light values in a reused State, and submit draws
 * one model per filled slot. Positions come from the ring's angle at game time plus partial ticks,
 * so pebbles move smoothly between ticks. The ring is centred at its host's interpolated
 * mid-height when the host is present, otherwise at the ring's own position.
 */
package com.milelor.fwip.client.movement1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.movement.OrbitPebbles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the pebbles of an Orbit Pebbles ring around its host, or around the ring's own position
 * when it has no host. Each pebble's position comes from {@link OrbitPebbles#angle(int, double)}
 * at the interpolated game time, with its own light sampled at that spot.
 */
public final class OrbitPebblesRenderer extends EntityRenderer<OrbitPebbles, OrbitPebblesRenderer.State> {
    public static final Identifier MODEL = Fwip.id("movement1/orbit_pebble");
    public static final Identifier TEXTURE = Fwip.id("textures/entity/movement1/orbit_pebble.png");

    /**
     * Caps drawn pebbles; for rings with more than 16, only indices 0 to 15 are considered.
     */
    private static final int MAX = 16;
    /**
     * Built on the first submit that reaches it, then shared by every instance.
     */
    private static @Nullable RenderType type;

    /** Parallel arrays rather than per-pebble records, one slot per drawn pebble. */
    public static final class State extends EntityRenderState {
        /**
         * Filled slots, from 0 to MAX; entries at or past it keep stale values from earlier
         * frames.
         */
        int count;
        final float[] px = new float[MAX];
        final float[] py = new float[MAX];
        final float[] pz = new float[MAX];
        final float[] spin = new float[MAX];
        final int[] light = new int[MAX];
    }

    public OrbitPebblesRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(OrbitPebbles ring, float partialTicks) {
        Vec3 c = center(ring, partialTicks);
        // Half a block of padding covers the pebble model: a radius 2 ring gives a box 5 wide on x
        // and z and 1 tall.
        double r = ring.radius() + 0.5;
        return new AABB(c.x - r, c.y - 0.5, c.z - r, c.x + r, c.y + 0.5, c.z + r);
    }

    private static Vec3 center(OrbitPebbles ring, float pt) {
        LivingEntity h = ring.host();
        if (h != null) {
            return new Vec3(
                    Mth.lerp(pt, h.xo, h.getX()),
                    Mth.lerp(pt, h.yo, h.getY()) + h.getBbHeight() * 0.5,
                    Mth.lerp(pt, h.zo, h.getZ()));
        }
        // Also reached when a host id is set but the host is not loaded, a case for which
        // extractRenderState draws nothing.
        return ring.position();
    }

    /**
     * One mutable position reused for every pebble's light lookup, instead of a new BlockPos each
     * time.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    @Override
    public void extractRenderState(OrbitPebbles ring, State state, float partialTicks) {
        super.extractRenderState(ring, state, partialTicks);
        // State objects are reused, so the count is reset before any early return to leave nothing
        // drawn.
        state.count = 0;
        // Ending rings draw nothing.
        if (ring.ending() >= 0) {
            return;
        }
        // Centre on the interpolated host, at half its height.
        double cx;
        double cy;
        double cz;
        LivingEntity h = ring.host();
        if (h != null) {
            cx = Mth.lerp(partialTicks, h.xo, h.getX());
            cy = Mth.lerp(partialTicks, h.yo, h.getY()) + h.getBbHeight() * 0.5;
            cz = Mth.lerp(partialTicks, h.zo, h.getZ());
        } else if (ring.hostId() >= 0) {
            // The ring has a host that is not loaded here: nothing to centre on.
            return;
        } else {
            cx = ring.getX();
            cy = ring.getY();
            cz = ring.getZ();
        }
        // Game time plus the partial tick: game time 1000 at partialTicks 0.25 gives 1000.25.
        double time = ring.level().getGameTime() + (double) partialTicks;
        ClientLevel level = Minecraft.getInstance().level;
        double r = ring.radius();
        int n = Math.min(MAX, ring.count());
        for (int i = 0; i < n; i++) {
            // Dead pebbles take no slot, so slot k can differ from pebble index i.
            if (!ring.alive(i)) {
                continue;
            }
            double a = ring.angle(i, time);
            double x = cx + Math.cos(a) * r;
            double z = cz + Math.sin(a) * r;
            int k = state.count++;
            // Stored relative to the state's interpolated entity position, because submit draws in
            // a pose stack already placed there.
            state.px[k] = (float) (x - state.x);
            state.py[k] = (float) (cy - state.y);
            state.pz[k] = (float) (z - state.z);
            // Client-side tumble, phase-shifted per pebble.
            state.spin[k] = (float) (time * 9.0 + i * 71.0);
            // Light is sampled at the block holding each pebble, not at the ring centre, so
            // pebbles darken individually.
            CURSOR.set(Mth.floor(x), Mth.floor(cy), Mth.floor(z));
            // Without a client level, the entity's own packed light is used.
            state.light[k] = level == null ? state.lightCoords : LightCoordsUtil.pack(
                    level.getBrightness(LightLayer.BLOCK, CURSOR),
                    level.getBrightness(LightLayer.SKY, CURSOR));
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.count == 0) {
            return;
        }
        FwipModel model = FwipModels.get(MODEL);
        // Nothing is drawn until FwipModels can supply the model.
        if (model == null) {
            return;
        }
        if (type == null) {
            type = RenderTypes.entityCutout(TEXTURE);
        }
        for (int k = 0; k < state.count; k++) {
            poseStack.pushPose();
            poseStack.translate(state.px[k], state.py[k], state.pz[k]);
            // The tumble turns spin degrees about Y and 0.6 of that about X; at time 10.0, pebble
            // 0 turns 90 degrees about Y and 54 about X.
            poseStack.rotateDegrees(Axis.YP, state.spin[k]);
            poseStack.rotateDegrees(Axis.XP, state.spin[k] * 0.6f);
            // Applied after the rotations, so the model point (0.5, 0.5, 0.5) sits at the pebble
            // position and the tumble pivots around it.
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            model.submit(poseStack, collector, type, null, false, null,
                    state.light[k], OverlayTexture.NO_OVERLAY, -1, 0);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }
}
