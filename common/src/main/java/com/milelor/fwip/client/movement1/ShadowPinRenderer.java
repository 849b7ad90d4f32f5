package com.milelor.fwip.client.movement1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.movement.ShadowPin;
import com.milelor.fwip.pull.PullPhase;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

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
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Draws the pin's disc as a textured grid laid over the ground heights sampled beneath it, skipping cells whose corners
 * found no ground or span too steep a step, and draws the pin's dart, which follows the puller's hand while pulled.
 */
public final class ShadowPinRenderer extends EntityRenderer<ShadowPin, ShadowPinRenderer.State> {

    public static final Identifier DISC = Fwip.id("textures/entity/movement1/shadow_disc.png");

    /** Grid cells across the disc's diameter. */
    private static final int GRID = 4;

    /** Lifted off the surface it was measured from, or the disc z-fights the floor it lies on. */
    private static final float LIFT = 0.013F;

    public ShadowPinRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The disc stands in for a ground shadow, so the stock entity shadow is turned off.
        this.shadowRadius = 0F;
    }

    /**
     * Built on first use in submitDisc and then shared by every pin.
     */
    private static @Nullable RenderType discType;

    public static final class State extends EntityRenderState {
        float size;
        float alpha;
        float yaw;
        float strain;
        /** `(GRID+1)²` ground heights, row-major, or `NaN` where none was found. */
        final float[] heights = new float[(GRID + 1) * (GRID + 1)];
        boolean barbed;
        float dartX;
        float dartY;
        float dartZ;
        float dartYaw;
        float dartPitch;
        float sink = 1F;
        boolean drawDart = true;
        int dartLight;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ShadowPin pin, State state, float partialTicks) {
        super.extractRenderState(pin, state, partialTicks);
        state.size = pin.discSize();
        state.yaw = pin.getYRot() * Mth.DEG_TO_RAD;
        state.barbed = pin.barbed();

        float age = pin.tickCount + partialTicks;
        // The disc fades in over its first 8 ticks; at age 4 it is at half alpha.
        state.alpha = Mth.clamp(age / 8F, 0F, 1F);

        // How far the target stands past the pin's radius, mapped to 0..1.
        LivingEntity t = pin.target();
        state.strain = 0F;
        if (t != null) {
            double dist = Math.sqrt((t.getX() - pin.getX()) * (t.getX() - pin.getX())
                    + (t.getZ() - pin.getZ()) * (t.getZ() - pin.getZ()));
            // Strain starts 0.3 inside the radius and reaches 1 at 0.3 outside. With radius 3, a
            // distance of 3.0 gives over 0.3 and strain 0.5.
            double over = dist - pin.radius() + 0.3;
            if (over > 0) {
                state.strain = (float) Math.min(1, over / 0.6);
            }
        }

        // The block lookups are the whole cost here, so the ground is re-sampled once every 20 ticks and the last
        // reading is kept for the frames in between.
        float[] h = HEIGHTS.get(pin.getId());
        // The -1000 default makes a pin with no stored tick count as stale at once.
        int last = HEIGHTS_AGE.getOrDefault(pin.getId(), -1000);
        // A tick count below the stored one means the id now belongs to a new pin, so it is
        // re-sampled rather than waiting up to 20 ticks.
        if (h == null || (pin.tickCount - last) >= 20 || pin.tickCount < last) {
            if (h == null) {
                h = new float[state.heights.length];
                HEIGHTS.put(pin.getId(), h);
            }
            project(pin, state.size, state.yaw, h);
            HEIGHTS_AGE.put(pin.getId(), pin.tickCount);
        }
        // The state gets its own copy because project overwrites the cached array in place.
        System.arraycopy(h, 0, state.heights, 0, state.heights.length);

        dartPose(pin, state, partialTicks);
    }

    /**
     * Where the dart is: planted in the disc, wobbling while gripped, and carried toward the puller's hand while jerked
     * out or held, sinking out of the ground and turning to the puller's body yaw.
     */
    private static void dartPose(ShadowPin pin, State s, float pt) {
        s.drawDart = true;
        s.dartX = 0F;
        s.dartY = 0F;
        s.dartZ = 0F;
        s.dartYaw = pin.getYRot();
        s.dartPitch = 70F;
        s.sink = 1F;
        s.dartLight = s.lightCoords;

        // Phase 0 means no pull is under way, so the planted pose set above stands.
        if (pin.pullPhase() == 0) return;
        PullPhase phase = PullPhase.byOrdinal(pin.pullPhase());
        // This is the fraction of the current phase elapsed, clamped to 0..1. The Math.max keeps a
        // zero-length phase from dividing by zero.
        float t = Mth.clamp(((int) pin.level().getGameTime() - pin.pullStart() + pt) / Math.max(1, pin.pullTicks()), 0F, 1F);
        LivingEntity puller = pin.level().getEntity(pin.pullerId()) instanceof LivingEntity l ? l : null;

        switch (phase) {
            case REACH -> s.dartYaw += Mth.sin(t * 20F) * 2F;
            case GRIP, TUG_FAIL -> {
                s.dartYaw += Mth.sin(t * 40F) * 5F;
                s.dartPitch += Mth.sin(t * 31F) * 4F;
                s.sink = phase == PullPhase.TUG_FAIL ? 1F - 0.25F * Ease.bump(t) : 1F;
            }
            case JERK, HOLD -> {
                // Without a puller the dart keeps the planted defaults set above.
                if (puller == null) return;
                float k = phase == PullPhase.JERK ? Ease.outCubic(t) : 1F;
                double yaw = Math.toRadians(Mth.rotLerp(pt, puller.yBodyRotO, puller.yBodyRot));
                // The hand sits a quarter block in front of the body's edge and 0.3 to one side.
                double reach = puller.getBbWidth() * 0.5 + 0.25;
                double side = -0.3;
                // Forward for yaw θ is (-sin θ, cos θ), so reach moves along that and side along
                // the perpendicular (cos θ, sin θ).
                double hx = Mth.lerp(pt, puller.xo, puller.getX()) - Math.sin(yaw) * reach + Math.cos(yaw) * side;
                double hz = Mth.lerp(pt, puller.zo, puller.getZ()) + Math.cos(yaw) * reach + Math.sin(yaw) * side;
                double hy = Mth.lerp(pt, puller.yo, puller.getY()) + puller.getBbHeight() * 0.45;
                // The offsets are scaled by k, so during JERK the dart travels from the pin to the
                // hand and rests there in HOLD.
                s.dartX = (float) ((hx - pin.getX()) * k);
                s.dartY = (float) ((hy - pin.getY()) * k);
                s.dartZ = (float) ((hz - pin.getZ()) * k);
                // When fully out, sink is 0 and the ground offset in submit vanishes.
                s.sink = 1F - k;
                s.dartPitch = Mth.lerp(k, 70F, -10F);
                s.dartYaw = Mth.rotLerp(k, pin.getYRot(), Mth.rotLerp(pt, puller.yBodyRotO, puller.yBodyRot));
            }
            default -> {
            }
        }
    }

    /** Ground heights per pin id, and the tick they were last sampled at. */
    private static final Int2ObjectMap<float[]> HEIGHTS = new Int2ObjectOpenHashMap<>();
    private static final Int2IntMap HEIGHTS_AGE = new Int2IntOpenHashMap();
    /**
     * This is one scratch position reused by every surface call, so it must not be held across
     * calls.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /** Samples the ground under every grid point of the disc, rotated by its yaw around the pin. */
    private static void project(ShadowPin pin, float size, float yaw, float[] out) {
        Level level = pin.level();
        float half = size * 0.5F;
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);

        for (int i = 0; i <= GRID; i++) {
            for (int j = 0; j <= GRID; j++) {
                float u = -half + size * i / GRID;
                float v = -half + size * j / GRID;
                double wx = pin.getX() + u * cos - v * sin;
                double wz = pin.getZ() + u * sin + v * cos;
                // 5 is GRID + 1, the row length. This index and those in submitDisc must change
                // together with GRID.
                out[i * 5 + j] = surface(level, wx, pin.getY(), wz);
            }
        }
    }

    /**
     * The ground at one point, relative to the pin: the top of the first collision shape in the block at or below it
     * that lies within half a block of the pin's height. NaN if none.
     */
    private static float surface(Level level, double x, double y, double z) {
        float best = Float.NaN;
        // The block at the sample point is checked first, then the one below it. The first shape
        // whose top lies near the pin wins.
        for (int dy = 0; dy >= -1; dy--) {
            // The +0.25 lets a pin standing just under a block boundary look into the block above.
            // At y = 63.9 this checks y 64, then 63.
            CURSOR.set(Mth.floor(x), Mth.floor(y + 0.25) + dy, Mth.floor(z));
            BlockState s = level.getBlockState(CURSOR);
            VoxelShape shape = s.getCollisionShape(level, CURSOR);
            if (shape.isEmpty()) continue;
            double top = CURSOR.getY() + shape.max(Direction.Axis.Y);
            // A top more than half a block from the pin is skipped so that walls and pits are not
            // sampled. The loop then tries the block below.
            if (Math.abs(top - y) <= 0.5) {
                best = (float) (top - y);
                break;
            }
        }
        return best;
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        submitDisc(s, poseStack, collector);
        if (s.drawDart) {
            DartModels.Visual visual = DartModels.get(DartTypes.SHADOW_PIN, s.barbed);
            poseStack.pushPose();
            poseStack.translate(s.dartX, s.dartY, s.dartZ);
            poseStack.rotateDegrees(Axis.YP, 180F - s.dartYaw);
            poseStack.rotateDegrees(Axis.XP, -s.dartPitch);
            // Sunk 40% of its length into the ground, scaled down as it is pulled out.
            poseStack.translate(0F, 0F, -visual.length() * 0.4F * s.sink);
            visual.submit(poseStack, collector, s.dartLight, OverlayTexture.NO_OVERLAY, 0, false);
            poseStack.popPose();
        }
        super.submit(s, poseStack, collector, camera);
    }

    private static void submitDisc(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        if (s.alpha <= 0F) return;
        // The render type is created on first use.
        if (discType == null) discType = RenderTypes.entityTranslucent(DISC);

        // Under strain the disc's size shivers by up to three percent.
        float shiver = s.strain > 0F ? 1F + Mth.sin(s.ageInTicks * 2.3F) * 0.03F * s.strain : 1F;
        float size = s.size * shiver;
        // Alpha is mapped from 0..1 to the 0..255 channel.
        int color = ARGB.color(Mth.floor(s.alpha * 255F), 255, 255, 255);
        int light = s.lightCoords;
        float half = size * 0.5F;
        float cos = Mth.cos(s.yaw);
        float sin = Mth.sin(s.yaw);
        float[] h = s.heights;

        collector.submitCustomGeometry(poseStack, discType, (pose, buffer) -> {
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    float h00 = h[i * 5 + j];
                    float h10 = h[(i + 1) * 5 + j];
                    float h11 = h[(i + 1) * 5 + j + 1];
                    float h01 = h[i * 5 + j + 1];
                    if (Float.isNaN(h00) || Float.isNaN(h10) || Float.isNaN(h11) || Float.isNaN(h01)) continue;

                    // A cell spanning a step would warp the quad into the wall it rises against, so it is simply
                    // left off rather than drawn through.
                    float lo = Math.min(Math.min(h00, h10), Math.min(h11, h01));
                    float hi = Math.max(Math.max(h00, h10), Math.max(h11, h01));
                    // A rise of more than 0.2 across one cell counts as a step.
                    if (hi - lo > 0.2F) continue;

                    float u0 = i / (float) GRID;
                    float u1 = (i + 1) / (float) GRID;
                    float v0 = j / (float) GRID;
                    float v1 = (j + 1) / (float) GRID;

                    // The corners go around the cell's rim so the four make one quad. Each height
                    // argument matches its corner's (i, j) sample.
                    vertex(buffer, pose, -half + size * u0, h00, -half + size * v0, cos, sin, u0, v0, color, light);
                    vertex(buffer, pose, -half + size * u0, h01, -half + size * v1, cos, sin, u0, v1, color, light);
                    vertex(buffer, pose, -half + size * u1, h11, -half + size * v1, cos, sin, u1, v1, color, light);
                    vertex(buffer, pose, -half + size * u1, h10, -half + size * v0, cos, sin, u1, v0, color, light);
                }
            }
        });
    }

    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float lx, float y, float lz,
                               float cos, float sin, float u, float v, int color, int light) {
        // This is the same yaw rotation project used, so each vertex lands over the point its
        // height was sampled at.
        float x = lx * cos - lz * sin;
        float z = lx * sin + lz * cos;
        buffer.addVertex(pose, x, y + LIFT, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0F, 1F, 0F);
    }

    /** Drops cached ground heights of pins that are gone; clears everything when there is no level. */
    static void tick(Minecraft mc) {
        // With nothing cached there is nothing to prune, even without a level.
        if (HEIGHTS.isEmpty()) return;
        ClientLevel level = mc.level;
        if (level == null) {
            HEIGHTS.clear();
            HEIGHTS_AGE.clear();
            return;
        }
        // Stale ids are pruned only every 40 game ticks.
        if (level.getGameTime() % 40L != 0L) return;
        HEIGHTS.keySet().removeIf(id -> !(level.getEntity(id) instanceof ShadowPin p) || p.isRemoved());
        // The age map is kept to the same keys as the height map.
        HEIGHTS_AGE.keySet().removeIf(id -> !HEIGHTS.containsKey(id));
    }
}
