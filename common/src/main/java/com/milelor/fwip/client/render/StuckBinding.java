package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Resolves a stuck dart into its bound model part and the part-local transform. This is the
 * expensive part of drawing stuck darts, so it is done once and cached per dart.
 */
final class StuckBinding {
    final int serial;
    // The bone snapshot the binding was resolved against, bindings expire when this
    // changes identity (a mesh swap) rather than only when the generation bumps.
    final ModelBones bones;
    final ModelBones.@Nullable Bone bone;
    final Matrix4f local;
    final int generation;
    final float scaleComp;
    /**
     * The render-state scale the binding was placed for. The layer rescales by the ratio to the
     * drawn scale so the dart keeps its depth. NaN disables that correction.
     */
    final float bindScale;

    private StuckBinding(int serial, ModelBones bones, ModelBones.@Nullable Bone bone, Matrix4f local,
                         int generation, float scaleComp, float bindScale) {
        this.serial = serial;
        this.bones = bones;
        this.bone = bone;
        this.local = local;
        this.generation = generation;
        this.scaleComp = scaleComp;
        this.bindScale = bindScale;
    }

    boolean valid(ModelBones current, int gen) {
        // Re-bind when the bone snapshot or model generation changed, the bone is hidden,
        // or the bone lookup mode flipped since binding.
        return this.bones == current && this.generation == gen
                && (this.bone == null || this.bone.visible())
                && this.rootOnly == rootOnly();
    }

    // Lookup mode at bind time, so a later switch re-resolves the binding.
    private final boolean rootOnly = rootOnly();

    private static boolean rootOnly() {
        return ClientValues.Compat.BONE_LOOKUP.get() == ClientValues.Compat.BoneLookup.ROOT_ONLY;
    }

    /** Name of the bound part. */
    String partName() {
        return ModelBones.describe(this.bone);
    }

    // Reused scratch state, render-thread only.
    private static final PoseStack SCRATCH_POSE = new PoseStack();
    private static final Matrix4f RS_INV = new Matrix4f();
    private static final Matrix4f TO_MODEL = new Matrix4f();
    private static final Vector3f POS = new Vector3f();
    private static final Vector3f DIR = new Vector3f();
    private static final Vector3f ORIGIN = new Vector3f();
    private static final Vector3f LOCAL_DIR = new Vector3f();
    /** Vertical offset between entity space and model space. */
    private static final float MODEL_Y = 1.501F;
    /**
     * Score above which the best hit within the dart's own category counts as too far off,
     * and other bones are tried.
     */
    private static final float CATEGORY_TOLERANCE = 0.6F;

    static StuckBinding bind(StuckDart dart, ModelBones bones, LivingEntityRenderer<?, ?, ?> renderer,
                             LivingEntityRenderState state, DartModels.Visual visual, EntityVisual owner, int generation) {
        // Capture the renderer's scale() transform so the hit position can be mapped into model space.
        PoseStack ps = SCRATCH_POSE;
        // pushPose copies the current top, so reset it to identity; the captured matrix is then
        // the renderer's scale() alone, not left over from an earlier use.
        ps.pushPose();
        ps.last().pose().identity();
        ps.last().normal().identity();
        // Clamped the same way as the drawn scale in StuckDartLayer, so an unchanged scale
        // compares equal to bindScale and skips the rescale.
        float entityScale = Math.max(0.001F, state.scale);
        try {
            ((LivingEntityRendererInvoker) renderer).fwip$scale(state, ps);
        } catch (RuntimeException ex) {
            // A scale() override that fails outside the real render pass is treated as unscaled.
            ps.last().pose().identity();
        }
        // Copied before popPose, which discards the captured pose.
        RS_INV.set(ps.last().pose());
        ps.popPose();
        // Uniform scale estimate from the cube root of the determinant. For example, scale(2, 2,
        // 2) gives 8, so 2. abs keeps a mirrored (negative determinant) scale usable.
        float rendererScale = (float) Math.cbrt(Math.abs(RS_INV.determinant3x3()));
        // Written as !(x > eps) so a NaN determinant also falls back to unscaled.
        if (!(rendererScale > 1.0e-4F)) {
            // A degenerate custom scale override, decline the composition instead of poisoning
            // the binding.
            RS_INV.identity();
            rendererScale = 1.0F;
        }
        // Inverted so a point can be taken out of the renderer's scaled space.
        RS_INV.invertAffine();
        // Side effect read later by bind (the comp factors) and by the held-dart draw.
        owner.modelScale = entityScale * rendererScale;
        // Share of the entity's scale that comes from the render state, applied on top of the
        // host scale recorded for the dart.
        float renderShare = owner.entityScale > 1.0e-6F ? state.scale / owner.entityScale : 1.0F;
        // For example, hostScale 2 with a share of 1.5 gives 3, so hit offsets are divided by 3.
        float hitScale = Math.max(0.001F, dart.hostScale() * renderShare);
        // Applied right to left: divide by hitScale and flip Y and Z, then undo the renderer
        // scale, then shift by MODEL_Y. With hitScale 1 and an identity renderer, local (0.2, 1.0,
        // 0.3) maps to (0.2, 0.501, -0.3).
        TO_MODEL.translation(0.0F, MODEL_Y, 0.0F).mul(RS_INV)
                .scale(1.0F / hitScale, -1.0F / hitScale, -1.0F / hitScale);
        return bind(dart, bones, TO_MODEL, false, visual, owner, generation, entityScale);
    }

    /**
     * Binds against a caller-supplied model transform and model scale, probing bones in their
     * live animated frames. No bind scale is recorded, so no draw-time rescale is applied.
     */
    static StuckBinding bindLive(StuckDart dart, ModelBones bones, Matrix4f toModel,
                                 float modelScale, DartModels.Visual visual, EntityVisual owner, int generation) {
        owner.modelScale = modelScale;
        return bind(dart, bones, toModel, true, visual, owner, generation, Float.NaN);
    }

    // Live frame of the bone last probed, rebuilt only when the probed bone changes.
    private static final PoseStack LIVE_POSE = new PoseStack();
    private static final Quaternionf LIVE_Q = new Quaternionf();
    private static final Matrix4f LIVE_INV = new Matrix4f();
    // Bone the live frame cache belongs to, compared by identity.
    private static ModelBones.@Nullable Bone liveBone;
    private static float liveScale = 1.0F;
    // Whether bind is probing the per-frame transformed frame. The helpers read this
    // instead of a wider signature.
    private static boolean live;

    private static StuckBinding bind(StuckDart dart, ModelBones bones, Matrix4f toModel,
                                     boolean liveFrames, DartModels.Visual visual, EntityVisual owner, int generation, float bindScale) {
        // Set on entry so a previous bind that threw cannot leave a stale mode or cache behind.
        live = liveFrames;
        // The live cache is also cleared so frames from an earlier bind or animation frame are
        // never reused.
        liveBone = null;
        // Hit position and direction into model space.
        toModel.transformPosition(POS.set(
                (float) dart.localPos().x, (float) dart.localPos().y, (float) dart.localPos().z
        ));
        float yaw = (float) Math.toRadians(dart.localYaw());
        float pitch = (float) Math.toRadians(dart.localPitch());
        // Yaw 0 and pitch 0 give (0, 0, 1). The vector is unit length before toModel scales it.
        DIR.set(
                (float) (Math.cos(pitch) * Math.sin(yaw)),
                (float) Math.sin(pitch),
                (float) (Math.cos(pitch) * Math.cos(yaw))
        );
        // The direction picks up the flip and the 1/hitScale factor, so it must be renormalized.
        toModel.transformDirection(DIR);
        if (DIR.lengthSquared() < 1.0e-8F) {
            DIR.set(0.0F, 0.0F, 1.0F); // degenerate direction
        }
        DIR.normalize();

        // Score bones by the scaled distance along the ray to where it enters them.
        ModelBones.Bone best = null;
        float bestT = 0.0F;
        float bestScore = Float.POSITIVE_INFINITY;
        boolean rootOnly = rootOnly();
        // Bones tagged for the hit body part, none under ROOT_ONLY.
        List<ModelBones.Bone> category = rootOnly ? List.of() : bones.candidates(dart.part());
        // With live frames, any visible category bone makes the category authoritative.
        boolean strict = false;
        for (ModelBones.Bone b : category) {
            if (b.visible() && !b.part.isEmpty()) {
                // strict is set even when this bone's ray misses, so the all-bones pass below is
                // skipped for live binds.
                strict = liveFrames;
                float t = rayEnter(b);
                if (!Float.isNaN(t) && Math.abs(t) * scale(b) < bestScore) {
                    bestScore = Math.abs(t) * scale(b);
                    best = b;
                    bestT = t;
                }
            }
        }
        if (!rootOnly && !strict && (best == null || bestScore > CATEGORY_TOLERANCE)) {
            // The category missed or only hit far off: try every visible bone with cubes.
            ModelBones.Bone any = null;
            float anyT = 0.0F;
            float anyScore = Float.POSITIVE_INFINITY;
            for (ModelBones.Bone b : bones.withCubes) {
                if (!b.visible()) {
                    continue;
                }
                float t = rayEnter(b);
                if (!Float.isNaN(t) && Math.abs(t) * scale(b) < anyScore) {
                    anyScore = Math.abs(t) * scale(b);
                    any = b;
                    anyT = t;
                }
            }
            // Taken only when it scores better than the category pick.
            if (any != null && anyScore < bestScore) {
                best = any;
                bestT = anyT;
                bestScore = anyScore;
            }
        }
        // Up to here best can only come from a ray hit, so snapped means bestT is meaningful.
        boolean snapped = best != null;
        if (strict && snapped && bestScore > CATEGORY_TOLERANCE) {
            // In strict mode a far ray hit gives way to the category bone nearest the hit point.
            ModelBones.Bone near = null;
            // Seeded with the ray score, so a category bone must be nearer than the far hit to
            // replace it.
            float nearest = bestScore;
            for (ModelBones.Bone b : category) {
                if (b.visible() && !b.part.isEmpty()) {
                    float dist = closestDistance(b);
                    if (dist < nearest) {
                        nearest = dist;
                        near = b;
                    }
                }
            }
            if (near != null) {
                best = near;
                snapped = false;
            }
        }
        // The ROOT part and ROOT_ONLY mode keep best null and bind to the model root.
        if (!rootOnly && best == null && dart.part() != BodyPart.ROOT) {
            // No ray hit at all: fall back to the bone nearest the hit point.
            float nearest = Float.POSITIVE_INFINITY;
            for (ModelBones.Bone b : strict ? category : bones.withCubes) {
                if (b.visible() && !b.part.isEmpty()) {
                    float dist = closestDistance(b);
                    if (dist < nearest) {
                        nearest = dist;
                        best = b;
                    }
                }
            }
        }

        Vector3f tip = new Vector3f();
        Vector3f dir = new Vector3f();
        float comp;
        if (best == null) {
            // No bone: the dart sits at the hit point in model space.
            comp = 1.0F / owner.modelScale;
            dir.set(DIR);
            tip.set(POS).fma(DartModels.sinkFraction() * visual.length() * comp, dir);
        } else {
            // A part-child is baked at bone-local scale, so local px is world px / (model*bone).
            comp = 1.0F / (owner.modelScale * scale(best));
            Matrix4f inv = inverse(best);
            // ORIGIN and LOCAL_DIR were overwritten by the last probe, which may have been another
            // bone, so they are recomputed for best.
            inv.transformPosition(ORIGIN.set(POS));
            inv.transformDirection(LOCAL_DIR.set(DIR));
            if (LOCAL_DIR.lengthSquared() < 1.0e-8F) {
                LOCAL_DIR.set(0.0F, 0.0F, 1.0F);
            }
            LOCAL_DIR.normalize();
            dir.set(LOCAL_DIR);
            // A ray hit lands on the entry point, otherwise on the nearest point of the bone.
            if (snapped) {
                // bestT was measured in this bone's space with the same normalized direction. A
                // negative t moves back to the entry surface.
                tip.set(ORIGIN).fma(bestT, LOCAL_DIR);
            } else {
                closestPoint(best, ORIGIN, tip);
            }
            // Sinks the tip along the entry direction by a share of the dart length, converted to
            // bone units by comp.
            tip.fma(DartModels.sinkFraction() * visual.length() * comp, LOCAL_DIR);
        }
        live = false;

        // Align the dart's -Z (tip) axis with the entry direction, then roll it by a
        // serial-derived angle so neighbouring darts look different.
        float roll = (dart.serial() * 137.508F) % 360.0F;
        Quaternionf q = new Quaternionf().rotationTo(0, 0, -1, dir.x, dir.y, dir.z).rotateZ((float) Math.toRadians(roll));
        // Order matters: comp scales only the dart geometry, not the tip translation.
        Matrix4f local = new Matrix4f().translation(tip).rotate(q).scale(comp);
        return new StuckBinding(dart.serial(), bones, best, local, generation, comp, bindScale);
    }

    /** Inverse rest transform of a bone, or of its live frame while {@link #live} is set. */
    private static Matrix4f inverse(ModelBones.Bone b) {
        if (!live) {
            return b.restInverse;
        }
        liveFrame(b);
        return LIVE_INV;
    }

    /** Combined uniform scale of a bone chain, rest or live. */
    private static float scale(ModelBones.Bone b) {
        if (!live) {
            return b.restScale;
        }
        liveFrame(b);
        return liveScale;
    }

    /** Rebuilds the one-entry live frame cache from the bone's full chain. */
    private static void liveFrame(ModelBones.Bone b) {
        // A one-entry cache, compared by identity. It holds only within one bind, because bind
        // clears it on entry.
        if (liveBone == b) {
            return;
        }
        // As in bind, reset the copied top so only the bone chain is captured.
        LIVE_POSE.pushPose();
        LIVE_POSE.last().pose().identity();
        LIVE_POSE.last().normal().identity();
        ModelBones.applyChain(LIVE_POSE, b.chain, LIVE_Q);
        // Uniform scale estimate from the determinant.
        Matrix4f m = LIVE_POSE.last().pose();
        liveScale = (float) Math.cbrt(Math.abs(m.determinant3x3()));
        // Also catches NaN.
        if (!(liveScale > 1.0e-6F)) {
            liveScale = 1.0F; // degenerate chain
        }
        // LIVE_INV is shared scratch, and a later liveFrame call for another bone overwrites it.
        LIVE_INV.set(m).invertAffine();
        LIVE_POSE.popPose();
        liveBone = b;
    }

    /**
     * Signed parametric distance at which the ray crosses into this bone, negative when
     * the origin already sits inside it. {@code NaN} when the ray misses the part entirely.
     */
    private static float rayEnter(ModelBones.Bone b) {
        Matrix4f inv = inverse(b);
        // ORIGIN and LOCAL_DIR are the inputs slab reads.
        inv.transformPosition(ORIGIN.set(POS));
        inv.transformDirection(LOCAL_DIR.set(DIR));
        if (LOCAL_DIR.lengthSquared() < 1.0e-8F) {
            // A collapsed direction cannot be cast, so the bone counts as a miss.
            return Float.NaN;
        }
        LOCAL_DIR.normalize();

        List<ModelPart.Cube> cubes = ((ModelPartAccessor) b.part).fwip$cubes();
        float bestT = Float.NaN;
        for (int i = 0; i < cubes.size(); i++) {
            ModelPart.Cube c = cubes.get(i);
            float t = slab(c);
            // Taking the smallest |t| lets a cube that already contains the origin (small negative
            // t) win over one further ahead.
            if (!Float.isNaN(t) && (Float.isNaN(bestT) || Math.abs(t) < Math.abs(bestT))) {
                bestT = t;
            }
        }
        return bestT;
    }

    /** Ray against one cube's box in bone-local space, slab method per axis. */
    private static float slab(ModelPart.Cube c) {
        float tmin = Float.NEGATIVE_INFINITY;
        float tmax = Float.POSITIVE_INFINITY;
        // Cube bounds are in sixteenths of a model unit.
        float[] mins = {c.minX / 16.0F, c.minY / 16.0F, c.minZ / 16.0F};
        float[] maxs = {c.maxX / 16.0F, c.maxY / 16.0F, c.maxZ / 16.0F};
        float[] origin = {ORIGIN.x, ORIGIN.y, ORIGIN.z};
        float[] dirs = {LOCAL_DIR.x, LOCAL_DIR.y, LOCAL_DIR.z};
        for (int axis = 0; axis < 3; axis++) {
            // Extents may be stored reversed, so order them per axis.
            float lo = Math.min(mins[axis], maxs[axis]);
            float hi = Math.max(mins[axis], maxs[axis]);
            if (Math.abs(dirs[axis]) < 1.0e-6F) {
                // A ray parallel to this axis hits only if the origin lies within the slab, give
                // or take 1e-4.
                if (origin[axis] < lo - 1.0e-4F || origin[axis] > hi + 1.0e-4F) {
                    return Float.NaN;
                }
            } else {
                float t1 = (lo - origin[axis]) / dirs[axis];
                float t2 = (hi - origin[axis]) / dirs[axis];
                tmin = Math.max(tmin, Math.min(t1, t2));
                tmax = Math.min(tmax, Math.max(t1, t2));
            }
        }
        // Hits more than 2 model units behind or ahead of the origin are ignored.
        if (tmax < tmin || tmax < -2.0F || tmin > 2.0F) {
            return Float.NaN; // miss, or out of reach along the ray
        }
        return tmin == Float.NEGATIVE_INFINITY ? 0.0F : tmin; // -inf: no axis bounded the entry
    }

    /** Scaled distance from the hit point to the nearest point of the bone's cubes. */
    private static float closestDistance(ModelBones.Bone b) {
        // This overwrites ORIGIN, which is why bind recomputes it for the chosen bone.
        inverse(b).transformPosition(ORIGIN.set(POS));
        closestPoint(b, ORIGIN, TMP);
        // Scaled like the ray score, so bones compare in model-space distance.
        return TMP.distance(ORIGIN) * scale(b);
    }

    /** Nearest point on the bone's cube set to the local point, clamped per cube. */
    private static void closestPoint(ModelBones.Bone b, Vector3f point, Vector3f out) {
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) b.part).fwip$cubes();
        float best = Float.POSITIVE_INFINITY;
        // With no cubes, out stays at the point and the distance is 0.
        out.set(point);
        for (ModelPart.Cube c : cubes) {
            // clamp orders each pair, so reversed extents are handled.
            float x = clamp(point.x, c.minX / 16.0F, c.maxX / 16.0F);
            float y = clamp(point.y, c.minY / 16.0F, c.maxY / 16.0F);
            float z = clamp(point.z, c.minZ / 16.0F, c.maxZ / 16.0F);
            float dx = x - point.x;
            float dy = y - point.y;
            float dz = z - point.z;
            float dist = dx * dx + dy * dy + dz * dz;
            if (dist < best) {
                best = dist;
                out.set(x, y, z);
            }
        }
    }

    private static final Vector3f TMP = new Vector3f(); // closestDistance's scratch, see the statics note

    private static float clamp(float v, float a, float b) {
        float lo = Math.min(a, b);
        float hi = Math.max(a, b);
        return v < lo ? lo : v > hi ? hi : v;
    }
}
