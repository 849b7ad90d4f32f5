package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPatch;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberWorldDart;

import java.util.List;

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
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A rubber film laid over the ground of a patch.
 *
 * <p>Each cell is split into a grid of quads set at the sampled surface
 * height. Every vertex is displaced by the sum of the idle swell, the live
 * ripples, the snap wave and every dent's crater.
 *
 * <p>While grabbed, vertices near the grabbed cell are pulled toward the
 * held end, weighted by proximity, and a ribbon is drawn between the
 * grabbed cell and the held end.
 */
public final class RubberPatchRenderer extends EntityRenderer<RubberPatch, RubberPatchRenderer.State> {

    /**
     * The film texture is applied once per cell, not stretched across the whole patch.
     */
    public static final Identifier FILM = Fwip.id("textures/entity/absurd_terrain/rubber_film.png");

    /**
     * Each cell is split into N by N quads, so 4 gives 16 quads and 64 vertices per cell.
     */
    private static final int N = 4;
    /**
     * The patch is SIZE by SIZE cells (2 * HALF + 1 = 7), so 49 cells, with offsets -HALF..HALF
     * around the center block.
     */
    private static final int SIZE = 7;
    private static final int HALF = 3;
    private static final float LIFT = 0.012F; // above the sampled surface
    private static final int MAX_DENTS = 8;
    private static final int MAX_RIPPLES = 8;
    /// Created lazily on first submit.
    private static @Nullable RenderType film;

    public static final class State extends EntityRenderState {
        // Surface y per cell; Integer.MIN_VALUE = no floor.
        final int[] surface = new int[SIZE * SIZE];
        final int[] light = new int[SIZE * SIZE];
        // Center block of the patch, and the patch's own y.
        int cx, cz;
        double baseY;
        float alpha;
        // Patch age + partialTick: phases hang off the patch, not the world clock.
        float time;
        // Sampled deformers in patch-local coordinates, capped at
        // MAX_DENTS / MAX_RIPPLES.
        int dents;
        final float[] dentX = new float[MAX_DENTS], dentZ = new float[MAX_DENTS];
        final float[] dentR = new float[MAX_DENTS], dentD = new float[MAX_DENTS];
        int ripples;
        final float[] ripX = new float[MAX_RIPPLES], ripZ = new float[MAX_RIPPLES];
        final float[] ripAge = new float[MAX_RIPPLES], ripAmp = new float[MAX_RIPPLES];
        /// Ticks since the strip snapped taut; {@code 1000} means never.
        float snapAge = 1000F;
        // Grab membrane.
        boolean grabbed;
        float gx, gy, gz;   // grabbed cell, patch-local
        float hx, hy, hz;   // the held end, patch-local
        int grabLight;
    }

    public RubberPatchRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(RubberPatch patch, float partialTicks) {
        // The sheet stretches while grabbed, so widen the cull box horizontally.
        double stretch = RubberWorldDart.get() != null ? RubberWorldDart.get().maxStretch.d() : 5.0;
        return patch.area(HALF).inflate(stretch, 0.0, stretch);
    }

    @Override
    public void extractRenderState(RubberPatch patch, State state, float partialTickTime) {
        super.extractRenderState(patch, state, partialTickTime);

        net.minecraft.core.BlockPos center = patch.center();
        state.cx = center.getX();
        state.cz = center.getZ();
        state.baseY = patch.getY();
        state.time = patch.tickCount + partialTickTime;
        state.alpha = TerrainClient.patchStrength(patch, partialTickTime);

        Level level = patch.level();
        // A shared mutable position, reused so each light lookup allocates nothing. Every set()
        // overwrites all three coordinates.
        var cursor = CURSOR;
        for (int dx = -HALF; dx <= HALF; ++dx) {
            for (int dz = -HALF; dz <= HALF; ++dz) {
                int i = RubberPatch.index(dx, dz);
                int y = patch.surfaceY(dx, dz);
                state.surface[i] = y;
                // Light is sampled only for cells with a floor. Floorless cells keep old light
                // values, but submit skips them.
                if (y != Integer.MIN_VALUE) {
                    state.light[i] = LightCoordsUtil.getLightCoords(level,
                        cursor.set(state.cx + dx, y, state.cz + dz));
                }
            }
        }

        // World dents → patch-local. Living dent sources are interpolated
        // to the frame.
        state.dents = 0;
        RubberWorldDart world = RubberWorldDart.get();
        if (world != null) {
            List<RubberWorldDart.Dent> dents = TerrainClient.dents(patch);
            for (RubberWorldDart.Dent d : dents) {
                // Once MAX_DENTS are taken, the remaining dents are dropped in list order.
                if (state.dents >= MAX_DENTS) break;
                // A living source is interpolated from its previous-tick position, so the crater
                // follows it smoothly between ticks.
                double dx = d.by() instanceof LivingEntity l
                    ? Mth.lerp(partialTickTime, l.xo, l.getX()) : d.x();
                double dz = d.by() instanceof LivingEntity l
                    ? Mth.lerp(partialTickTime, l.zo, l.getZ()) : d.z();
                // Patch-local means relative to the patch entity's own position, the same frame
                // used by wobble() and the vertices.
                state.dentX[state.dents] = (float) (dx - patch.getX());
                state.dentZ[state.dents] = (float) (dz - patch.getZ());
                state.dentR[state.dents] = (float) d.radius();
                state.dentD[state.dents] = (float) d.depth();
                state.dents++;
            }
        }

        // Ripple rings, skipped outside their 50-tick life.
        state.ripples = 0;
        for (TerrainClient.Ripple r : TerrainClient.ripples(patch.getId())) {
            if (state.ripples >= MAX_RIPPLES) break;
            // This is negative if the ripple's start tick is later than the current game time.
            float age = level.getGameTime() - r.start() + partialTickTime;
            // By 50 ticks the front has moved 12.5 blocks and exp(-50/18) is about 0.06, so the
            // ring is nearly gone.
            if (age < 0F || age > 50F) continue;
            state.ripX[state.ripples] = (float) (r.x() - patch.getX());
            state.ripZ[state.ripples] = (float) (r.z() - patch.getZ());
            state.ripAge[state.ripples] = age;
            state.ripAmp[state.ripples] = r.amp();
            state.ripples++;
        }

        // Snap-taut wave; a zero stamp means the strip never snapped.
        int snap = patch.snapStamp();
        // 1000 is far past the 40-tick snap window in wobble(), so no wave is drawn.
        state.snapAge = snap == 0 ? 1000F
            : ConstellationStar.age(snap, level.getGameTime(), partialTickTime);

        // Grab membrane.
        state.grabbed = false;
        LivingEntity who = patch.grabber();
        if (patch.isGrabbed() && who != null) {
            net.minecraft.core.BlockPos gp = patch.grabPos();
            // x and z are shifted by 0.5 to the block center; y stays at the block's bottom face.
            state.gx = (float) (gp.getX() + 0.5 - patch.getX());
            state.gy = (float) (gp.getY() - patch.getY());
            state.gz = (float) (gp.getZ() + 0.5 - patch.getZ());
            // The hand is taken at 55% of the holder's bounding box height above its interpolated
            // feet.
            Vec3 hand = who.getPosition(partialTickTime).add(0, who.getBbHeight() * 0.55, 0);
            // The held end: grab point plus the patch's stretch offset;
            // its height follows the holder's hand.
            Vector3fc pull = patch.stretch();
            state.hx = state.gx + pull.x();
            state.hz = state.gz + pull.z();
            state.hy = (float) (hand.y - patch.getY());
            state.grabLight = LightCoordsUtil.getLightCoords(level,
                cursor.set(gp.getX(), gp.getY(), gp.getZ()));
            state.grabbed = true;
        }
    }

    /// Height field: idle swell + ripple rings + snap wave + dent craters.
    private static float wobble(State s, float x, float z) {
        float t = s.time;
        // The idle swell peaks at 0.018 + 0.010 = 0.028 blocks, with slow phases driven by patch
        // age.
        float h = 0.018F * Mth.sin(0.9F * x + t * 0.21F) * Mth.cos(0.8F * z + t * 0.17F)
                + 0.010F * Mth.sin(1.7F * (x + z) + t * 0.33F);
        for (int i = 0; i < s.ripples; ++i) {
            float rx = x - s.ripX[i], rz = z - s.ripZ[i];
            float r = Mth.sqrt(rx * rx + rz * rz);
            float age = s.ripAge[i];
            float adv = age * 0.25F;   // the front advances 0.25 blocks per tick
            // The ring weight is 1 on the front and falls to 0 at 1.25 blocks from it.
            float ring = Mth.clamp(1F - Math.abs(r - adv) * 0.8F, 0F, 1F);
            float decay = (float) Math.exp(-age / 18F);
            h += s.ripAmp[i] * ring * decay * Mth.sin((r - adv) * 3.2F);
        }
        // Snap wave: a damped ring spreading from the center.
        if (s.snapAge < 40F) {
            float r = Mth.sqrt(x * x + z * z);
            h += 0.12F * (float) Math.exp(-s.snapAge / 10F) * Mth.sin(s.snapAge * 0.9F - r * 1.5F);
        }
        // A dent is a crater with a raised rim around it.
        for (int i = 0; i < s.dents; ++i) {
            float dx = x - s.dentX[i], dz = z - s.dentZ[i];
            float r = Mth.sqrt(dx * dx + dz * dz);
            float w = s.dentR[i];
            // A zero radius fails this test for every r, so q never divides by zero; only the rim
            // is drawn.
            if (r < w) {
                float q = r / w;
                // The crater is parabolic: full depth at its center and 0 at r = w.
                h -= s.dentD[i] * (1F - q * q);
            } else if (r < w + 0.9F) {
                // The rim is a half sine over 0.9 blocks, peaking at 0.35 × depth at r = w + 0.45.
                h += s.dentD[i] * 0.35F * Mth.sin((r - w) / 0.9F * Mth.PI);
            }
        }
        return h;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        // The whole submit is skipped below 1% strength, including super.submit.
        if (state.alpha <= 0.01F) return;   // fully faded

        // Built on first use and then shared by every patch renderer.
        if (film == null) film = RenderTypes.entityTranslucent(FILM);
        // For example, a strength of 0.5 gives alpha 127.
        final int alpha = Mth.floor(state.alpha * 255F);
        final int color = ARGB.color(alpha, 255, 255, 255);

        nodeCollector.submitCustomGeometry(poseStack, film, (pose, vc) -> {
            for (int dx = -HALF; dx <= HALF; ++dx) {
                for (int dz = -HALF; dz <= HALF; ++dz) {
                    int i = RubberPatch.index(dx, dz);
                    int sy = state.surface[i];
                    if (sy == Integer.MIN_VALUE) continue;
                    float y0 = (float) (sy - state.baseY) + LIFT;
                    int light = state.light[i];
                    // Cell corner, patch-local; wobble and grab stretch are
                    // added per vertex.
                    float bx = (dx + state.cx) - (float) (state.cx + 0.5);
                    float bz = (dz + state.cz) - (float) (state.cz + 0.5);
                    for (int u = 0; u < N; ++u) for (int v = 0; v < N; ++v) {
                        float x0 = bx + (float) u / N, x1 = bx + (float) (u + 1) / N;
                        float z0 = bz + (float) v / N, z1 = bz + (float) (v + 1) / N;
                        // UVs run 0..1 across each cell, so the texture repeats once per cell.
                        vertex(vc, pose, state, x0, y0, z0, u / (float) N, v / (float) N, color, light);
                        vertex(vc, pose, state, x0, y0, z1, u / (float) N, (v + 1) / (float) N, color, light);
                        vertex(vc, pose, state, x1, y0, z1, (u + 1) / (float) N, (v + 1) / (float) N, color, light);
                        vertex(vc, pose, state, x1, y0, z0, (u + 1) / (float) N, v / (float) N, color, light);
                    }
                }
            }
            // The ribbon goes into the same consumer and render type as the sheet.
            if (state.grabbed) membrane(vc, pose, state, color);
        });
        super.submit(state, poseStack, nodeCollector, camera);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, State state,
                               float x, float y, float z, float u, float v, int color, int light) {
        float h = wobble(state, x, z);
        // Dips are clamped to -0.009, so the film stays at least 0.003 above the sampled surface.
        float px = x, py = y + Math.max(h, -LIFT * 0.75F), pz = z;
        if (state.grabbed) {
            // Vertices near the grabbed cell follow the held end, fading
            // out with distance.
            float dx = x - state.gx, dz = z - state.gz;
            // The weight is 1 at the grabbed cell and 0 from 5 blocks out. Squaring makes it 0.25
            // at 2.5 blocks.
            float w = Mth.clamp(1F - Mth.sqrt(dx * dx + dz * dz) / 5F, 0F, 1F);
            w *= w;
            // Even at full weight a vertex moves only half of the stretch offset.
            px += (state.hx - state.gx) * w * 0.5F;
            pz += (state.hz - state.gz) * w * 0.5F;
            // Lifted toward the hand when it is held high.
            py += Math.max(0F, (state.hy - state.gy) - 0.3F) * w * 0.4F;
        }
        vc.addVertex(pose, px, py, pz)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0F, 1F, 0F);
    }

    /// A drooping ribbon from the grabbed cell to the held end, drawn with
    /// the same film as the sheet.
    private static void membrane(VertexConsumer vc, PoseStack.Pose pose, State state, int color) {
        float dx = state.hx - state.gx, dz = state.hz - state.gz;
        float len = Mth.sqrt(dx * dx + dz * dz);
        // This also keeps the division by len below away from zero.
        if (len < 0.2F) return; // too short to draw
        // A horizontal unit vector perpendicular to the ribbon.
        float sx = -dz / len, sz = dx / len;  // side axis, patch-local
        int light = state.grabLight;
        int seg = 6;
        for (int i = 0; i < seg; ++i) {
            float t0 = i / (float) seg, t1 = (i + 1) / (float) seg;
            // The half-width tapers from 0.9 at the grabbed cell to 0.18 at the held end.
            float w0 = Mth.lerp(t0, 0.9F, 0.18F), w1 = Mth.lerp(t1, 0.9F, 0.18F);
            float x0 = state.gx + dx * t0, z0 = state.gz + dz * t0;
            float x1 = state.gx + dx * t1, z1 = state.gz + dz * t1;
            // The ribbon starts 0.05 above the grabbed cell and sags by up to 0.25 at its middle.
            float y0 = Mth.lerp(t0, state.gy + 0.05F, state.hy) - Mth.sin(t0 * Mth.PI) * 0.25F;
            float y1 = Mth.lerp(t1, state.gy + 0.05F, state.hy) - Mth.sin(t1 * Mth.PI) * 0.25F;
            // Both windings, so the ribbon shows from either side.
            for (int f = 0; f < 2; ++f) {
                // The second pass swaps the sides, which reverses the winding. Both faces keep an
                // upward normal.
                float sign = f == 0 ? 1F : -1F;
                addRaw(vc, pose, x0 - sx * w0 * sign, y0, z0 - sz * w0 * sign, 0F, t0, color, light);
                addRaw(vc, pose, x1 - sx * w1 * sign, y1, z1 - sz * w1 * sign, 0F, t1, color, light);
                addRaw(vc, pose, x1 + sx * w1 * sign, y1, z1 + sz * w1 * sign, 1F, t1, color, light);
                addRaw(vc, pose, x0 + sx * w0 * sign, y0, z0 + sz * w0 * sign, 1F, t0, color, light);
            }
        }
    }

    private static void addRaw(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int color, int light) {
        vc.addVertex(pose, x, y, z).setColor(color).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
            .setNormal(pose, 0F, 1F, 0F);
    }

    /**
     * Shared by every instance; extractRenderState resets it before each use.
     */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();
}
