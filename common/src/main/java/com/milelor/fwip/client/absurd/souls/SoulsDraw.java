package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.client.ModelPartAccessor;
import com.milelor.fwip.mixin.movement1.client.LivingRendererGhostInvoker;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Shared drawing primitives for the souls effects: a sagging ribbon, an
 * entity-model submit, placement on a model-part cube face, and a grow curve.
 *
 * <p>All geometry here is submitted via {@code submitCustomGeometry} /
 * {@code submitModel}.
 */
final class SoulsDraw {
    private SoulsDraw() {}

    /**
     * A double-sided strip along a straight segment that sags into a parabolic
     * arc. Two perpendicular cross-section faces are drawn so the strip stays
     * visible from any side.
     *
     * <p>{@code stRepeat} is the V tiling: the ribbon length covered by one
     * repeat of the texture.
     */
    static void ribbon(PoseStack ps, SubmitNodeCollector c, RenderType type,
            Vector3f a, Vector3f b, float width, float sag, int segments,
            int color, int light, float stRepeat) {
        final float ax = a.x, ay = a.y, az = a.z;
        final float bx = b.x, by = b.y, bz = b.z;
        final float len = (float) Math.sqrt(
                (bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
        // A chord shorter than this is skipped because the direction below divides by len; a
        // zero-length chord would give NaN vertices.
        if (len < 1.0E-3f) {
            return;
        }
        // A segment count of zero or less still draws one straight quad.
        final int n = Math.max(1, segments);
        c.submitCustomGeometry(ps, type, (pose, buffer) -> {
            // Cross-section basis: s1 perpendicular to the chord, s2 perpendicular
            // to both.
            final float dx = (bx - ax) / len, dy = (by - ay) / len, dz = (bz - az) / len;
            float s1x = -dz, s1y = 0.0F, s1z = dx;
            float l = (float) Math.sqrt(s1x * s1x + s1z * s1z);
            // For a vertical chord, (-dz, 0, dx) collapses to zero, so the X axis is used as the
            // first side instead.
            if (l < 1.0E-3f) {
                s1x = 1.0F;
                s1z = 0.0F;
                l = 1.0F;
            }
            s1x /= l;
            s1z /= l;
            final float s2x, s2y, s2z;
            {
                // s2 = d × s1. Both are unit length and perpendicular, so s2 is already unit
                // length and needs no normalising.
                float cx = dy * s1z - dz * s1y;
                float cy = dz * s1x - dx * s1z;
                float cz = dx * s1y - dy * s1x;
                s2x = cx;
                s2y = cy;
                s2z = cz;
            }
            final float h = width * 0.5F;
            for (int side = 0; side < 2; side++) {
                final float sx = (side == 0 ? s1x : s2x) * h;
                final float sy = (side == 0 ? s1y : s2y) * h;
                final float sz = (side == 0 ? s1z : s2z) * h;
                for (int i = 0; i < n; i++) {
                    final float t0 = (float) i / n;
                    final float t1 = (float) (i + 1) / n;
                    // The term 4·t·(1−t) is 0 at both ends and 1 at t = 0.5, so the ends stay
                    // fixed and the midpoint drops by exactly sag. With sag 0.5 and t 0.25, the
                    // drop is 0.5·0.75 = 0.375.
                    final float x0 = Mth.lerp(t0, ax, bx), y0 = Mth.lerp(t0, ay, by) - sag * 4 * t0 * (1 - t0), z0 = Mth.lerp(t0, az, bz);
                    final float x1 = Mth.lerp(t1, ax, bx), y1 = Mth.lerp(t1, ay, by) - sag * 4 * t1 * (1 - t1), z1 = Mth.lerp(t1, az, bz);
                    // V counts texture repeats along the chord. With len 3 and stRepeat 1.5, V
                    // runs from 0 to 2.
                    final float v0 = t0 * len / stRepeat;
                    final float v1 = t1 * len / stRepeat;
                    vertex(buffer, pose, x0 - sx, y0 - sy, z0 - sz, 0, v0, color, light);
                    vertex(buffer, pose, x0 + sx, y0 + sy, z0 + sz, 1, v0, color, light);
                    vertex(buffer, pose, x1 + sx, y1 + sy, z1 + sz, 1, v1, color, light);
                    vertex(buffer, pose, x1 - sx, y1 - sy, z1 - sz, 0, v1, color, light);
                }
            }
        });
    }

    private static void vertex(VertexConsumer b, PoseStack.Pose pose,
            float x, float y, float z, float u, float v, int color, int light) {
        b.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0, 1, 0);
    }

    /**
     * Submits the entity model with a custom render type, replaying
     * {@code LivingEntityRenderer}'s model setup: scale, body rotations, flip,
     * the renderer's {@code scale()}, re-offset, {@code setupAnim}, then
     * {@code submitModel}, reaching protected steps through invokers.
     */
    static boolean model(LivingEntityRenderer lr, LivingEntityRenderState s, PoseStack ps,
            SubmitNodeCollector c, RenderType type, int light, int overlay, int color) {
            // The push/pop pair leaves the caller's stack unchanged.
            ps.pushPose();
            final float sc = s.scale;
            ps.scale(sc, sc, sc);
            ((LivingRendererGhostInvoker) lr).fwip$setupRotations(s, ps, s.bodyRot, sc);
            // The flip must come after the body rotations and before the renderer's scale(), in
            // the same order as the renderer's own setup.
            ps.scale(-1.0F, -1.0F, 1.0F);
            ((LivingEntityRendererInvoker) lr).fwip$scale(s, ps);
            ps.translate(0, -1.501F, 0);
            final EntityModel model = lr.getModel();
            model.setupAnim(s);
            c.submitModel(model, s, ps, type, light, overlay, color, null, 0);
            ps.popPose();
        return true;
    }

    /**
     * Unit normals in cube-local space, indexed component·2 + side.
     */
    private static final Vector3f[] NORMALS = {
            new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0),
            new Vector3f(0, -1, 0), new Vector3f(0, 1, 0),
            new Vector3f(0, 0, -1), new Vector3f(0, 0, 1)
    };

    /**
     * One face plane on a model-part cube, in bone-local pixel space:
     * the face centre, its outward normal, and the two in-plane axes with the
     * cube's extents along them, used by {@link #onFace}.
     */
    static final class Face {
        final float[] centre = new float[3];
        Vector3f normal = NORMALS[0];
        int uAxis;
        int vAxis;
        float uExtent;
        float vExtent;
    }

    /**
     * The face of the first cube of {@code bone}'s mesh whose transformed normal
     * points most nearly at {@code want}. With {@code preferBig}, a first pass
     * considers only faces across the cube's thinnest axis and must reach a
     * dot of 0.3; otherwise a second pass considers all six faces. Null when
     * the bone has no cube. Scratch stack/quaternion/vector keep the caller's
     * allocation flat.
     */
    static @Nullable Face face(ModelBones.Bone bone, Vector3f want,
            boolean preferBig, PoseStack scratchStack, Quaternionf scratchQ, Vector3f scratchV, Face out) {
        // The cast goes through Object because the accessor interface is only present at runtime.
        // Only the first cube is used.
        final List<ModelPart.Cube> cubes = ((ModelPartAccessor) (Object) bone.part).fwip$cubes();
        if (cubes.isEmpty()) {
            return null;
        }
        // Only the bone chain is applied here, so normals are measured in the chain's space.
        scratchStack.setIdentity();
        ModelBones.applyChain(scratchStack, bone.chain, scratchQ);
        final Matrix4f rel = scratchStack.last().pose();
        var t = cubes.get(0);
        final float dx = t.maxX - t.minX, dy = t.maxY - t.minY, dz = t.maxZ - t.minZ;
        final float thin = Math.min(dx, Math.min(dy, dz));
        int best = -1;
        // This is below any dot product of unit vectors, so the first face considered always
        // becomes the first best.
        float bestDot = -2F;
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int f = 0; f < 6; f++) {
                // Cube extent along this face's own axis (f = component·2 + side).
                final float extent = f < 2 ? dx : f < 4 ? dy : dz;
                // The 0.01 tolerance keeps both faces when two axes tie for thinnest.
                if (pass == 0 && preferBig && extent > thin + 0.01F) {
                    continue;
                }
                // transformDirection ignores translation. The result is normalised because the
                // chain may include scaling.
                final float d = rel.transformDirection(scratchV.set(NORMALS[f])).normalize().dot(want);
                if (d > bestDot) {
                    bestDot = d;
                    best = f;
                }
            }
            // A weak first pass is reset so that the loop condition runs the second pass over all
            // six faces.
            if (pass == 0 && bestDot < 0.3F) {
                best = -1;
                bestDot = -2F;
            }
        }
        if (best < 0) {
            return null;
        }
        final Vector3f n = NORMALS[best];
        final int axis = best / 2;
        final float cx = (t.minX + t.maxX) / 2, cy = (t.minY + t.maxY) / 2, cz = (t.minZ + t.maxZ) / 2;
        // The centre sits on the face plane, at the min or max along the normal axis and at the
        // cube centre along the other two axes.
        out.centre[0] = axis == 0 ? (n.x > 0 ? t.maxX : t.minX) : cx;
        out.centre[1] = axis == 1 ? (n.y > 0 ? t.maxY : t.minY) : cy;
        out.centre[2] = axis == 2 ? (n.z > 0 ? t.maxZ : t.minZ) : cz;
        out.normal = n;
        // Normal X gives u = Z and v = Y. Normal Y gives u = X and v = Z. Normal Z gives u = X and
        // v = Y.
        out.uAxis = axis == 0 ? 2 : 0;
        out.vAxis = axis == 1 ? 2 : 1;
        out.uExtent = out.uAxis == 0 ? dx : out.uAxis == 1 ? dy : dz;
        out.vExtent = out.vAxis == 0 ? dx : out.vAxis == 1 ? dy : dz;
        return out;
    }

    /**
     * Places the stack on the face described by {@link #face}: translated to
     * (u·uExtent, v·vExtent) from its centre, converted from pixels to blocks,
     * and rotated so +Y follows the face normal.
     */
    static void onFace(PoseStack ps, Face f, float u, float v, Quaternionf scratchQ) {
        final float[] p = {f.centre[0], f.centre[1], f.centre[2]};
        // u and v are fractions of the full extent measured from the centre. With an extent of 8
        // px, u = 0.5 moves +4 px, which reaches the edge.
        p[f.uAxis] += u * f.uExtent;
        p[f.vAxis] += v * f.vExtent;
        // There are 16 pixels per block. The stack must already be in the bone's space.
        ps.translate(p[0] / 16F, p[1] / 16F, p[2] / 16F);
        ps.rotate(scratchQ.rotationTo(0, 1, 0, f.normal.x, f.normal.y, f.normal.z));
    }

    /** Ease-out to 1.2 over ages 0..5, smoothstep back to 1 over 5..8, then held at 1. */
    static float grow(float age) {
        // Zero or negative ages give 0.
        if (age <= 0F) return 0F;
        if (age < 5F) {
            final float e = age / 5F;
            // At age 2.5, e is 0.5, giving 1.2·0.75 = 0.9. The value reaches exactly 1.2 at age 5,
            // so the next branch starts without a jump.
            return 1.2F * (1F - (1F - e) * (1F - e)); // ease-out with overshoot to 1.2
        }
        if (age < 8F) {
            final float e = (age - 5F) / 3F;
            // At age 6.5, the smoothstep gives 0.5 and the result is 1.1. The value reaches 1 at
            // age 8.
            return Mth.lerp(e * e * (3F - 2F * e), 1.2F, 1F);
        }
        return 1F;
    }

}
