package com.milelor.fwip.client.body2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.body.ConfettiDecal;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Renders {@link ConfettiDecal} as a tiny <strong>heightmap</strong> of flat quads.
 *
 * <p>A sticker that simply added a constant to each quad's Y would tip and clip through hills
 * the moment it stuck to anything but flat ground. So the quad is sampled: each of its corners
 * is dropped to the block surface beneath, and faces that span too steep a slope are culled, so
 * a confetti patch hugs the ground instead of burying itself in it.
 *
 * <p>The decal's size follows its kind, its sheet follows its seed, and its fade is applied
 * through the vertex colour.
 */
public final class ConfettiDecalRenderer
        extends EntityRenderer<ConfettiDecal, ConfettiDecalRenderer.State> {

    private static Identifier sheet(int i) {
        return Fwip.id("textures/entity/body2/confetti_decal_" + i + ".png");
    }

    /**
     * Four sheets; the index is taken modulo this array's length, so adding a sheet here also
     * widens the pick.
     */
    private static final Identifier[] SHEETS = {sheet(0), sheet(1), sheet(2), sheet(3)};

    /** Quads per side. */
    private static final int GRID = 4;

    /** A face whose corners span more than this much surface is over a wall, not a floor. */
    private static final float MAX_SLOPE = 0.2f;

    /** Lift off the surface so the quad doesn't z-fight the block it's sitting on. */
    private static final float LIFT = 0.012f;

    public ConfettiDecalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ConfettiDecal entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // floorMod keeps negative seeds in range, for example seed -5 gives sheet 3, where % would
        // give -1.
        state.sheet = Math.floorMod(entity.seed(), SHEETS.length);
        // Kind 1 is 1.1 blocks across; every other kind is 0.75.
        state.size = entity.kind() == 1 ? 1.1f : 0.75f;
        state.yaw = entity.getYRot() * Mth.DEG_TO_RAD;

        // Age is counted from the end of the delay, so it is negative while the decal waits to
        // appear.
        float age = entity.age() + partialTicks - entity.delay();
        float fadeIn = Mth.clamp(age / 6.0f, 0f, 1f);
        // Fades in over 6 ticks and out over the last 20 of life; with life 100 at age 90, fadeOut
        // is 0.5.
        float fadeOut = Mth.clamp((entity.life() - age) / 20.0f, 0f, 1f);
        state.alpha = age < 0 ? 0f : fadeIn * fadeOut;
        if (state.alpha <= 0f) return; // not out yet — skip the world re-query

        // A confetti decal is stationary and only animates its alpha, so the heightmap is cached
        // on the entity and re-probed only when it is new, at least 20 ticks old, or the age
        // went backwards.
        if (entity.clientHeights == null
                || entity.age() - entity.clientHeightsAge >= 20
                || entity.age() < entity.clientHeightsAge) {
            // Allocated once with 25 slots, then reused by every later probe.
            if (entity.clientHeights == null) entity.clientHeights = new float[state.heights.length];
            // The cache holds the size and yaw at probe time; a change shows only after the next
            // re-probe.
            project(entity, state.size, state.yaw, entity.clientHeights);
            entity.clientHeightsAge = entity.age();
        }
        // The state gets its own copy, so a later re-probe never changes a state already
        // extracted.
        System.arraycopy(entity.clientHeights, 0, state.heights, 0, state.heights.length);
    }

    /** Drop each grid vertex to the surface below it; NaN where there is no surface. */
    private static void project(
            ConfettiDecal entity, float size, float yaw, float[] out
    ) {
        Level level = entity.level();
        float half = size * 0.5f;
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);

        // One cursor for the whole grid: 25 surface probes per decal, so no allocation per probe.
        final var cursor = CURSOR;
        // Both bounds are inclusive: 5 × 5 = 25 vertices for 4 × 4 quads.
        for (int i = 0; i <= GRID; i++) {
            for (int j = 0; j <= GRID; j++) {
                // For size 0.75 the offsets run -0.375, -0.1875, 0, 0.1875, 0.375.
                float lx = -half + (size * i / GRID);
                float lz = -half + (size * j / GRID);
                // Same yaw rotation as vertex(), so each height lies under the corner that is
                // drawn with it.
                double wx = entity.getX() + lx * cos - lz * sin;
                double wz = entity.getZ() + lx * sin + lz * cos;

                out[i * (GRID + 1) + j] = surface(level, cursor, wx, entity.getY(), wz);
            }
        }
    }

    /**
     * Shared by every call of project, so probing must stay on a single thread.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();

    /**
     * Y of the block top under {@code (x, surfaceY, z)}, relative to {@code surfaceY}, or
     * {@code NaN} when no collidable face is close enough to be the ground beneath this point.
     */
    private static float surface(
            Level level, BlockPos.MutableBlockPos cursor, double x, double surfaceY, double z
    ) {
        // Probe the block at the feet first, then the one below it; snow layers and carpets are
        // real collision shapes, so they count as ground on their own.
        for (int dy = 0; dy >= -1; dy--) {
            // The +0.25 biases toward the feet block: an entity sunk to 63.9 on a block whose top
            // is 64 still probes block 64.
            cursor.set(Mth.floor(x), Mth.floor(surfaceY + 0.25) + dy, Mth.floor(z));
            BlockState block = level.getBlockState(cursor);
            VoxelShape shape = block.getCollisionShape(level, cursor);
            if (shape.isEmpty()) continue;
            // The shape's top is relative to the block, so a bottom slab at 63 gives 63.5.
            double top = cursor.getY() + shape.max(Direction.Axis.Y);
            // Only a surface within reach of the entity's own feet counts.
            if (Math.abs(top - surfaceY) <= 0.5) return (float) (top - surfaceY);
        }
        // NaN when neither block has a collision top within 0.5 of the feet.
        return Float.NaN;
    }

    @Override
    public void submit(
            State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState
    ) {
        // Heights are not refreshed while alpha is zero, so this check must stay.
        if (state.alpha <= 0f) return;

        RenderType type = RenderTypes.entityTranslucent(SHEETS[state.sheet]);
        // Only alpha varies; white RGB leaves the texture colours unchanged. For example, alpha
        // 0.5 gives 127.
        int alpha = ARGB.color(Mth.floor(state.alpha * 255f), 255, 255, 255);
        int light = state.lightCoords;
        float yaw = state.yaw;
        float size = state.size;
        float half = size * 0.5f;
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        float[] h = state.heights;

        collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    // The corners are (i,j), (i+1,j), (i+1,j+1) and (i,j+1), read from the same
                    // row-major layout that project writes.
                    float h00 = h[i * (GRID + 1) + j];
                    float h10 = h[(i + 1) * (GRID + 1) + j];
                    float h11 = h[(i + 1) * (GRID + 1) + j + 1];
                    float h01 = h[i * (GRID + 1) + j + 1];

                    // Any corner off the surface means part of this quad is over a pit or a
                    // wall: drop the quad entirely rather than draw it into thin air.
                    if (Float.isNaN(h00) || Float.isNaN(h10) || Float.isNaN(h11)
                            || Float.isNaN(h01)) continue;

                    // A face spanning too much height is a wall face, not a floor.
                    float min = Math.min(Math.min(h00, h10), Math.min(h11, h01));
                    float max = Math.max(Math.max(h00, h10), Math.max(h11, h01));
                    // A 0.5 slab step spans more than 0.2, so the quad over the step edge is
                    // dropped.
                    if (max - min > MAX_SLOPE) continue;

                    // u follows i (local x) and v follows j (local z), so the whole texture
                    // stretches once across the grid.
                    float u0 = (float) i / GRID, u1 = (float) (i + 1) / GRID;
                    float v0 = (float) j / GRID, v1 = (float) (j + 1) / GRID;

                    // All four calls go round the quad in one direction; reordering them changes
                    // the quad's winding.
                    vertex(buffer, pose, -half + size * u0, h00, -half + size * v0, cos, sin, u0, v0, alpha, light);
                    vertex(buffer, pose, -half + size * u0, h01, -half + size * v1, cos, sin, u0, v1, alpha, light);
                    vertex(buffer, pose, -half + size * u1, h11, -half + size * v1, cos, sin, u1, v1, alpha, light);
                    vertex(buffer, pose, -half + size * u1, h10, -half + size * v0, cos, sin, u1, v0, alpha, light);
                }
            }
        });
    }

    private static void vertex(
            VertexConsumer buffer, PoseStack.Pose pose, float lx, float y, float lz,
            float cos, float sin, float u, float v, int color, int light
    ) {
        // Uses the same rotation as project, so each drawn corner sits above its probed point.
        float x = lx * cos - lz * sin;
        float z = lx * sin + lz * cos;
        buffer.addVertex(pose, x, y + LIFT, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, 1f, 0f);
    }

    public static final class State extends EntityRenderState {
        int sheet;
        float size;
        float yaw;
        float alpha;
        /** Surface Y per grid vertex, row-major {@code [i * (GRID + 1) + j]}; NaN = no ground. */
        final float[] heights = new float[(GRID + 1) * (GRID + 1)];
    }
}
