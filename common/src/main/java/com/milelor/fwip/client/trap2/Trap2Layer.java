package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.mixin.client.ModelPartAccessor;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The actor-side presentation of the trap.2 goods, one layer on every living renderer:
 *
 * <ul>
 *   <li>{@code fwip:cobweb_net}: the net mesh wrapped around the entity's bounding box, following
 *       a short wrap keyframe timeline.</li>
 *   <li>{@code fwip:fungal_caps}: three caps sprouting on the body part's outward face, or on top of
 *       the bounding box when the model has no usable body part.</li>
 * </ul>
 *
 * The layer also keeps, per entity id, the tick at which each effect was first seen.
 */
public final class Trap2Layer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    public static final Identifier NET_TEXTURE = Fwip.id("textures/entity/cobweb/net.png");
    public static final Identifier CAP_TEXTURE = Fwip.id("textures/entity/fungal/caps.png");
    private static final Identifier NET = Fwip.id("cobweb/net");
    private static final Identifier CAP_BIG = Fwip.id("fungal/cap_big");
    private static final Identifier CAP_SMALL = Fwip.id("fungal/cap_small");

    // Entity id -> game time at which the effect was first seen.
    private static final Int2LongMap NET_SINCE = new Int2LongOpenHashMap();
    private static final Int2LongMap CAPS_SINCE = new Int2LongOpenHashMap();

    // Net width keyframes: {tick, scale}.
    private static final float[][] WRAP = {{0f, 1.35f}, {3f, 0.93f}, {4.5f, 1.03f}, {6f, 1.0f}};
    // Caps: {u, v, big (1) or small (0)} on the chosen face.
    private static final float[][] CAPS = {{0.5f, 0.42f, 1f}, {0.24f, 0.72f, 0f}, {0.74f, 0.2f, 0f}};

    /**
     * Per-layer scratch objects, reused on every call instead of allocating; not safe for nested
     * use.
     */
    private final PoseStack scratchStack = new PoseStack();
    private final Quaternionf scratch = new Quaternionf();
    private final Vector3f tmp = new Vector3f();
    /**
     * Built on first use and then kept.
     */
    private @Nullable RenderType netType, capType;

    public Trap2Layer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /** The provider shape FwipClientHooks.addLayerToEveryLivingRenderer expects. */
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new Trap2Layer<>(renderer);
    }

    /** Forgets all effect clocks. */
    static void clear() {
        NET_SINCE.clear();
        CAPS_SINCE.clear();
    }

    /**
     * Every 100 ticks, drops the clocks of entities whose effect is no longer set.
     */
    static void tick(long now) {
        // Sweeps only on game times divisible by 100; a skipped tick delays the sweep to the next
        // multiple.
        if (now % 100L != 0L) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Removing from the key set removes the map entries too.
        NET_SINCE.keySet().removeIf(id -> ClientState.visual(id, "fwip:cobweb_net") == 0);
        CAPS_SINCE.keySet().removeIf(id -> ClientState.visual(id, "fwip:fungal_caps") == 0);
    }

    /**
     * Records now on the first call, so the first frame returns only pt; e.g. first seen at 1000,
     * now 1003, pt 0.25 gives 3.25.
     */
    private static float since(Int2LongMap map, int id, long now, float pt) {
        if (!map.containsKey(id)) {
            map.put(id, now);
        }
        return now - map.get(id) + pt;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        if (state.isInvisible) {
            return;
        }
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, clocks start and run at 0.
        long now = level != null ? level.getGameTime() : 0L;

        boolean caps = ClientState.visual(v.id, "fwip:fungal_caps") != 0;
        if (caps) {
            submitCaps(poseStack, collector, light, state, since(CAPS_SINCE, v.id, now, v.partialTick));
        } else if (!CAPS_SINCE.isEmpty()) {
            CAPS_SINCE.remove(v.id);
        }
        if (ClientState.visual(v.id, "fwip:cobweb_net") != 0) {
            submitNet(poseStack, collector, light, state, since(NET_SINCE, v.id, now, v.partialTick), v.ageInTicks);
        } else if (!NET_SINCE.isEmpty()) {
            NET_SINCE.remove(v.id);
        }
    }

    private void submitNet(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float age, float ageInTicks) {
        FwipModel netModel = FwipModels.get(NET);
        if (netModel == null) {
            return;
        }
        if (netType == null) {
            netType = RenderTypes.entityCutout(NET_TEXTURE);
        }
        float k = key(WRAP, age);
        // E.g. hitbox width 0.6 gives 1.01, times k; at age 0, k = 1.35 makes it 1.36.
        float w = (state.boundingBoxWidth * 1.55f + 0.08f) * k; // slightly wider than the hitbox
        // Height follows only half of the width keyframe; k = 1.35 gives a factor of 1.175.
        float h = (state.boundingBoxHeight + 0.14f) * (0.5f + 0.5f * k);
        poseStack.pushPose();
        toFeetFrame(poseStack);
        // The tremble amplitude ramps from 0 to 1.2 degrees over the first 6 ticks of the wrap.
        float tremble = Mth.sin(ageInTicks * 1.7f) * 1.2f * Mth.clamp(age / 6f, 0f, 1f);
        poseStack.rotateDegrees(Axis.ZP, tremble);
        // Centres the unit mesh in X and Z and starts it 0.04 below the feet; the height h + 0.04
        // keeps its top at h.
        poseStack.translate(-w / 2, -0.04f, -w / 2);
        poseStack.scale(w, h + 0.04f, w);
        netModel.submit(poseStack, collector, netType, null, false, null, light, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
        poseStack.popPose();
    }

    /**
     * Moves into the entity's feet frame: undoes the model's flip and the pose's scale so the mesh
     * is placed in block units with Y up.
     */
    private void toFeetFrame(PoseStack poseStack) {
        Matrix4f m = poseStack.last().pose();
        // Length of the pose's first column, taken as the uniform scale; a non-uniform scale is
        // not undone correctly.
        float s = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        // Keeps the 1/s below finite for a degenerate pose.
        if (s < 1e-5f) {
            s = 1f;
        }
        // The +1.501 shift must come before the flip is undone, reversing the living renderer's
        // model offset.
        poseStack.translate(0, 1.5010f, 0);
        poseStack.scale(-1f / s, -1f / s, 1f / s);
    }

    private static final Vector3f[] NORMALS = {new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0),
            new Vector3f(0, -1, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(0, 0, 1)};
    // The direction, in model space, that the caps prefer to grow towards.
    private static final Vector3f BACK_UP = new Vector3f(0f, -0.8f, 0.6f);

    private void submitCaps(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float age) {
        FwipModel big = FwipModels.get(CAP_BIG), small = FwipModels.get(CAP_SMALL);
        if (big == null || small == null) {
            return;
        }
        if (capType == null) {
            capType = RenderTypes.entityCutout(CAP_TEXTURE);
        }
        float grow = sprout(age);
        // Zero only when age <= 0, i.e. never after the first frame's partial tick.
        if (grow <= 0f) {
            return;
        }
        // Place the caps on the first cube of the rendered body part, on the face that points
        // most towards BACK_UP after the part's transform chain.
        ModelBones bones = ModelBones.of(this.getParentModel(), state.entityType);
        ModelBones.Bone body = bones.body();
        List<ModelPart.Cube> cubes = body == null ? List.of()
                : ((ModelPartAccessor) (Object) body.part).fwip$cubes();
        poseStack.pushPose();
        if (body != null && body.visible() && !cubes.isEmpty()) {
            // The chain goes on poseStack for drawing and on an identity stack to get the part's
            // own rotation for judging faces.
            ModelBones.applyChain(poseStack, body.chain, scratch);
            scratchStack.setIdentity();
            ModelBones.applyChain(scratchStack, body.chain, scratch);
            Matrix4f rel = scratchStack.last().pose();
            ModelPart.Cube cube = cubes.get(0);
            float dx = cube.maxX - cube.minX, dy = cube.maxY - cube.minY, dz = cube.maxZ - cube.minZ;
            float thin = Math.min(dx, Math.min(dy, dz)); // the cube's smallest extent
            int best = -1;
            float bestDot = -2f;
            // Pass 1: only faces whose normal runs along the thinnest extent.
            for (int f = 0; f < 6; f++) {
                float along = f < 2 ? dx : f < 4 ? dy : dz;
                // The 0.01 tolerance lets near-equal extents count as thinnest, so a cube can
                // offer several faces.
                if (along > thin + 0.01f) {
                    continue;
                }
                float d = rel.transformDirection(tmp.set(NORMALS[f])).normalize().dot(BACK_UP);
                if (d > bestDot) {
                    bestDot = d;
                    best = f;
                }
            }
            // 0.3 is a cosine of about 72.5 degrees from BACK_UP.
            if (bestDot < 0.3f) {
                // Pass 2: no such face points well enough; take the best of all six.
                best = -1;
                bestDot = -2f;
                for (int f = 0; f < 6; f++) {
                    float d = rel.transformDirection(tmp.set(NORMALS[f])).normalize().dot(BACK_UP);
                    if (d > bestDot) {
                        bestDot = d;
                        best = f;
                    }
                }
            }
            Vector3f n = NORMALS[best];
            // the chosen face: its normal axis pinned at the face plane, the other two at the center
            int axis = best / 2;
            float cx = (cube.minX + cube.maxX) / 2f, cy = (cube.minY + cube.maxY) / 2f, cz = (cube.minZ + cube.maxZ) / 2f;
            float fx = axis == 0 ? (n.x > 0 ? cube.maxX : cube.minX) : cx;
            float fy = axis == 1 ? (n.y > 0 ? cube.maxY : cube.minY) : cy;
            float fz = axis == 2 ? (n.z > 0 ? cube.maxZ : cube.minZ) : cz;
            // X faces use Z and Y, Y faces use X and Z, Z faces use X and Y.
            int ua = axis == 0 ? 2 : 0, va = axis == 1 ? 2 : 1; // the face's in-plane axes
            float ue = ua == 0 ? dx : ua == 1 ? dy : dz, ve = va == 0 ? dx : va == 1 ? dy : dz;
            // Cap size follows the face size, clamped to a range.
            float pxScale = Math.max(0.35f, Math.min(0.9f, Math.min(ue, ve) / 16f));
            for (float[] c : CAPS) {
                float[] p = {fx, fy, fz};
                // The 0.7 keeps caps in the middle 70% of the face; e.g. u = 0.24 on an 8 px face
                // shifts by -1.46 px.
                p[ua] += (c[0] - 0.5f) * ue * 0.7f;
                p[va] += (c[1] - 0.5f) * ve * 0.7f;
                poseStack.pushPose();
                poseStack.translate(p[0] / 16f, p[1] / 16f, p[2] / 16f);
                // Turns the cap model's +Y onto the chosen face normal in the part's local frame.
                poseStack.rotate(scratch.rotationTo(0, 1, 0, n.x, n.y, n.z));
                float sc = grow * pxScale * (c[2] > 0 ? 1f : 0.85f);
                poseStack.scale(sc, sc, sc);
                // Centres the cap base on the point and sinks it 0.05 into the surface.
                poseStack.translate(-0.5f, -0.05f, -0.5f);
                (c[2] > 0 ? big : small).submit(poseStack, collector, capType, null, false, null, light,
                        OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
                poseStack.popPose();
            }
            poseStack.popPose();
            return;
        }
        // Fallback: caps sit on top of the bounding box in block units, spread over 60% of its
        // width.
        toFeetFrame(poseStack);
        poseStack.translate(0, state.boundingBoxHeight, 0);
        for (float[] c : CAPS) {
            poseStack.pushPose();
            poseStack.translate((c[0] - 0.5f) * state.boundingBoxWidth * 0.6f, 0,
                    (c[1] - 0.5f) * state.boundingBoxWidth * 0.6f);
            float sc = grow * 0.9f;
            poseStack.scale(sc, sc, sc);
            poseStack.translate(-0.5f, 0, -0.5f);
            (c[2] > 0 ? big : small).submit(poseStack, collector, capType, null, false, null, light,
                    OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /**
     * Cap growth over time: eases out to 1.2 by tick 5, then settles smoothly to 1.0 by tick 8.
     */
    static float sprout(float age) {
        // E.g. age 2.5 gives 1.2 * 0.75 = 0.9; age 6.5 gives smoothstep 0.5 and 1.1.
        if (age <= 0f) {
            return 0f;
        }
        if (age < 5f) {
            float f = age / 5f;
            return 1.2f * (1f - (1f - f) * (1f - f));
        }
        if (age < 8f) {
            float f = (age - 5f) / 3f, s = f * f * (3f - 2f * f);
            return Mth.lerp(s, 1.2f, 1.0f);
        }
        return 1f;
    }

    /**
     * Keyframe interpolation over {time, value} pairs with smoothstep easing between keys; holds
     * the first and last values outside the range.
     */
    private static float key(float[][] keys, float t) {
        // Keys must be in rising time order; a zero span jumps to the later value. E.g. WRAP at t
        // = 1.5 gives 1.14.
        if (t <= keys[0][0]) {
            return keys[0][1];
        }
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float span = keys[i][0] - keys[i - 1][0];
                float f = span <= 0 ? 1f : (t - keys[i - 1][0]) / span;
                f = f * f * (3f - 2f * f);
                return Mth.lerp(f, keys[i - 1][1], keys[i][1]);
            }
        }
        return keys[keys.length - 1][1];
    }
}
