package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.stuck.BodyPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Where a dart clings to a model, in <b>model space</b>: anchors are either bound to a bone
 * (applied through the bone's transform chain) or {@link #root} anchors placed directly in
 * model space.
 *
 * <p><b>Bone anchors are derived from the part's biggest cube</b>: position = the face point at
 * the requested fraction, normal = the cube face closest to the requested direction (through the
 * bone's rest rotation), up = snapped to the face's dominant axis, width/height = the face's real
 * model extent.
 */
final class StageAttach {
    private StageAttach() {}

    /** Face the dart looks out of (boxes are authored facing −Z). */
    static final Vector3f FRONT = new Vector3f(0, 0, -1);
    static final Vector3f BACK = new Vector3f(0, 0, 1);
    /**
     * Model space has Y pointing down, since toModel negates Y, so up is −Y.
     */
    static final Vector3f UP = new Vector3f(0, -1, 0);
    static final Vector3f DOWN = new Vector3f(0, 1, 0);

    /** Where + how a dart sits on one part: a frame (centre / side / up / out) and the real face
     *  width + height. */
    static final class Anchor {
        /** The part's chain, root → part; null = a ROOT anchor ({@link #frame} used as-is). */
        final ModelBones.@Nullable Bone bone;
        final Matrix4f frame; // centre + rotation basis (x→side, y→up, z→out)
        final float width;    // across the face
        final float height;   // along the face's up axis

        Anchor(ModelBones.@Nullable Bone bone, Matrix4f frame, float width, float height) {
            this.bone = bone; this.frame = frame; this.width = width; this.height = height;
        }

        /** Applies the full transform (part chain + the frame) to a stack already in model space.
         *  Root anchors skip the chain and apply the frame as-is. */
        void apply(PoseStack ps, Quaternionf scratch) {
            // The chain is applied first because the frame is expressed in the part's local space.
            if (bone != null) ModelBones.applyChain(ps, bone.chain, scratch);
            ps.mulPose(frame);
        }
    }

    private record Key(ModelPart part, int kind) {}
    /** Built anchors per part and kind; entries may be dropped by the weak map and rebuilt. */
    private static final Map<Key, @Nullable Anchor> CACHE = new WeakHashMap<>();
    private static final Map<ModelPart, Matrix4f> REST = new WeakHashMap<>();

    /** Anchor kinds used as cache keys (feet use 10 + the body part's ordinal). */
    static final int HEAD_FRONT = 0, BODY_FRONT = 1, BODY_BACK = 2;

    /** The head front, slightly above the middle of the face. */
    static @Nullable Anchor headFront(ModelBones bones) {
        ModelBones.Bone b = bones.head();
        return b != null && b.visible() ? cached(b, HEAD_FRONT, FRONT, 0.58f) : null;
    }

    /** The body front, high on the chest. */
    static @Nullable Anchor bodyFront(ModelBones bones) {
        ModelBones.Bone b = bones.body();
        return b != null && b.visible() ? cached(b, BODY_FRONT, FRONT, 0.82f) : null;
    }

    /** The body back, at the upper end of the face. */
    static @Nullable Anchor bodyBack(ModelBones bones) {
        ModelBones.Bone b = bones.body();
        return b != null && b.visible() ? cached(b, BODY_BACK, BACK, 1.0f) : null;
    }

    /** Anchors on the underside of each leg. An armless model whose arm bones are named as legs
     *  gets those as feet too. */
    static List<Anchor> feet(ModelBones bones) {
        List<Anchor> out = new ArrayList<>(4);
        for (var p : new BodyPart[]{BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
            List<ModelBones.Bone> c = bones.candidates(p);
            // Only the first candidate is used. The kind 10 + ordinal keeps leg and arm kinds
            // apart from the head and body kinds 0 to 2.
            if (!c.isEmpty() && c.get(0).visible()) add(out, cached(c.get(0), 10 + p.ordinal(), DOWN, 0.5f));
        }
        // Arm bones are tried as feet only when the model has neither arm.
        if (bones.arm(true) == null && bones.arm(false) == null) // armless → leg-named arm bones are feet
            for (var p : new BodyPart[]{BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM}) {
                List<ModelBones.Bone> c = bones.candidates(p);
                if (!c.isEmpty() && c.get(0).visible() && isLeg(c.get(0)))
                    add(out, cached(c.get(0), 10 + p.ordinal(), DOWN, 0.5f));
            }
        return out;
    }

    private static boolean isLeg(ModelBones.Bone b) {
        String n = b.name.toLowerCase(Locale.ROOT);
        return n.contains("leg") || n.contains("foot");
    }

    private static void add(List<Anchor> out, @Nullable Anchor a) { if (a != null) out.add(a); }

    private static @Nullable Anchor cached(ModelBones.Bone b, int kind, Vector3f dir, float along) {
        Key k = new Key(b.part, kind);
        // A containsKey check is used instead of a null check, so a part with no cube caches its
        // null result and is not rebuilt on every call.
        if (CACHE.containsKey(k)) return CACHE.get(k);
        Anchor a = build(b, dir, along);
        CACHE.put(k, a);
        return a;
    }

    /** A part's rest matrix: the chain's initial-pose offsets, rotations and scales multiplied.
     *  Cached per part. */
    static Matrix4f rest(ModelBones.Bone b) {
        Matrix4f m = REST.get(b.part);
        if (m != null) return m;
        PoseStack ps = new PoseStack();
        Quaternionf q = new Quaternionf();
        for (ModelPart p : b.chain) {
            PartPose pose = p.getInitialPose();
            ps.translate(pose.x() / 16f, pose.y() / 16f, pose.z() / 16f);
            if (pose.xRot() != 0f || pose.yRot() != 0f || pose.zRot() != 0f)
                ps.rotate(q.rotationZYX(pose.zRot(), pose.yRot(), pose.xRot()));
            if (pose.xScale() != 1f || pose.yScale() != 1f || pose.zScale() != 1f)
                ps.scale(pose.xScale(), pose.yScale(), pose.zScale());
        }
        m = new Matrix4f(ps.last().pose());
        REST.put(b.part, m);
        return m;
    }

    /** The part's biggest cube (largest volume) — the primitive carrying the visible face. */
    static ModelPart.@Nullable Cube biggest(ModelPart part) {
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) part).fwip$cubes();
        ModelPart.Cube best = null; float vol = -1f;
        for (ModelPart.Cube c : cubes) {
            // Zero-volume cubes still beat the −1 start, so any part with cubes yields one. Ties
            // keep the first cube, and a part with no cubes gives null.
            float v = (c.maxX - c.minX) * (c.maxY - c.minY) * (c.maxZ - c.minZ);
            if (v > vol) { vol = v; best = c; }
        }
        return best;
    }

    /** The face frame at {@code along} (0..1 from the low end) along the face's up axis: position
     *  on the cube face closest to the direction, up derived from the model's up and snapped to
     *  the face, width/height from the face's real model extent. */
    private static @Nullable Anchor build(ModelBones.Bone b, Vector3f modelDir, float along) {
        ModelPart.Cube c = biggest(b.part);
        if (c == null) return null;

        // This is the rotation part of the rest matrix. Its transpose below serves as the inverse
        // of that rotation.
        Matrix3f rot = new Matrix3f(rest(b)).normal();
        Matrix3f inv = new Matrix3f(rot).transpose();  // model → cube basis
        Vector3f d = inv.transform(new Vector3f(modelDir)).normalize();
        Vector3f up = inv.transform(new Vector3f(UP)).normalize();
        // direction nearly parallel to up → use the front axis as up instead
        if (Math.abs(d.dot(up)) > 0.95f) up = inv.transform(new Vector3f(FRONT)).normalize();

        Vector3f[] normals = {
                new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0),
                new Vector3f(0, 1, 0), new Vector3f(0, -1, 0),
                new Vector3f(0, 0, 1), new Vector3f(0, 0, -1)};
        // −2 is below any dot product of unit vectors, so some normal is always chosen; ties keep
        // the earlier one.
        int best = 0; float bestDot = -2f;
        for (int i = 0; i < 6; i++) {
            float dot = normals[i].dot(d);
            if (dot > bestDot) { bestDot = dot; best = i; }
        }
        Vector3f n = normals[best];
        float cx = (c.minX + c.maxX) * 0.5f, cy = (c.minY + c.maxY) * 0.5f, cz = (c.minZ + c.maxZ) * 0.5f;
        // On each axis the centre takes the maximum for a positive normal, the minimum for a
        // negative one and the middle otherwise. For example, n = (0, 0, −1) puts it at minZ, in
        // the middle of the X/Y face.
        Vector3f centre = new Vector3f(
                n.x > 0 ? c.maxX : n.x < 0 ? c.minX : cx,
                n.y > 0 ? c.maxY : n.y < 0 ? c.minY : cy,
                n.z > 0 ? c.maxZ : n.z < 0 ? c.minZ : cz);

        // Removes the component of up along the normal, leaving it in the face plane.
        Vector3f u = new Vector3f(up).sub(new Vector3f(n).mul(up.dot(n)));
        if (u.lengthSquared() < 1e-4f) u.set(n.y != 0 ? 0 : 0, n.y != 0 ? 0 : -1, n.y != 0 ? -1 : 0);
        u = snap(u, n);
        Vector3f r = new Vector3f(n).cross(u).normalize();
        float extentUp = extent(c, u), extentRight = extent(c, r);

        // Moves the origin from the face centre along u by (along − 0.5) of the face height. For
        // example, along 0.82 on a 12-pixel face shifts it 3.84 pixels.
        Vector3f origin = new Vector3f(centre).add(new Vector3f(u).mul((along - 0.5f) * extentUp));
        // JOML fills this constructor column by column. The frame's X axis is therefore r, Y is u
        // and Z is −n, and the last column is the origin converted from pixels to blocks.
        Matrix4f frame = new Matrix4f(
                r.x, r.y, r.z, 0,
                u.x, u.y, u.z, 0,
                -n.x, -n.y, -n.z, 0, // out = −normal
                origin.x / 16f, origin.y / 16f, origin.z / 16f, 1);
        return new Anchor(b, frame, extentRight, extentUp);
    }

    /** The up vector snapped to its dominant axis perpendicular to the face normal. */
    private static Vector3f snap(Vector3f u, Vector3f n) {
        float ax = Math.abs(u.x) * (n.x == 0 ? 1 : 0), ay = Math.abs(u.y) * (n.y == 0 ? 1 : 0), az = Math.abs(u.z) * (n.z == 0 ? 1 : 0);
        // Axes parallel to the normal get weight zero; ties prefer X, then Y.
        if (ax >= ay && ax >= az) return new Vector3f(Math.signum(u.x), 0, 0);
        if (ay >= az) return new Vector3f(0, Math.signum(u.y), 0);
        return new Vector3f(0, 0, Math.signum(u.z));
    }

    /** The cube's real extent along an axis-aligned direction. */
    private static float extent(ModelPart.Cube c, Vector3f axis) {
        return Math.abs(axis.x) * (c.maxX - c.minX) + Math.abs(axis.y) * (c.maxY - c.minY) + Math.abs(axis.z) * (c.maxZ - c.minZ);
    }

    /** The render-state → model-space transform: the renderer's scale inverted, plus the model
     *  offset and flip. */
    static Matrix4f toModel(LivingEntityRenderer<?, ?, ?> renderer, LivingEntityRenderState state) {
        PoseStack ps = new PoseStack();
        try {
            ((LivingEntityRendererInvoker) renderer).fwip$scale(state, ps);
        } catch (RuntimeException ex) {
            // a failing scale() falls back to no renderer scale
            ps.last().pose().identity();
        }
        Matrix4f rs = new Matrix4f(ps.last().pose());
        // A near-singular renderer scale is replaced by identity before invertAffine.
        if (Math.abs(rs.determinant3x3()) < 1e-9f) rs.identity();
        rs.invertAffine();
        // The 0.001 floor keeps a zero state scale from dividing by zero.
        float s = Math.max(0.001f, state.scale);
        // The steps apply right to left: scale by 1/state.scale with Y and Z negated, undo the
        // renderer scale, then lift by 1.501. With scale 2 and an identity renderer scale, (0, 1,
        // 0) becomes (0, −0.5, 0) and then (0, 1.001, 0).
        return new Matrix4f().translation(0, 1.501f, 0).mul(rs).scale(1f / s, -1f / s, -1f / s);
    }

    /** A ROOT anchor: position = the point mapped into model space, out = the mapped direction,
     *  width and height = the given width in model pixels. */
    static Anchor root(Matrix4f toModel, Vector3f localPoint, Vector3f localDir, float widthBlocks) {
        Vector3f p = toModel.transformPosition(new Vector3f(localPoint));
        Vector3f n = toModel.transformDirection(new Vector3f(localDir)).normalize();
        Vector3f u = toModel.transformDirection(new Vector3f(0, 1, 0)).normalize();
        if (Math.abs(n.dot(u)) > 0.95f) u = toModel.transformDirection(new Vector3f(0, 0, 1)).normalize();
        u.sub(new Vector3f(n).mul(u.dot(n))).normalize();
        Vector3f r = new Vector3f(n).cross(u).normalize();
        // This is the length of the mapped X axis, the combined inverse of the renderer and state
        // scale along X.
        float modelScale = toModel.transformDirection(new Vector3f(1, 0, 0)).length(); // inverse state scale
        Matrix4f frame = new Matrix4f(
                r.x, r.y, r.z, 0, u.x, u.y, u.z, 0, -n.x, -n.y, -n.z, 0,
                p.x, p.y, p.z, 1);
        // For example, 0.5 blocks with a modelScale of 1 gives 8 model pixels, which is used for
        // both width and height.
        float widthPx = widthBlocks * modelScale * 16f;
        return new Anchor(null, frame, widthPx, widthPx);
    }
}
