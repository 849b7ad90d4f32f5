package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.mixin.client.LivingEntityRendererInvoker;
import com.milelor.fwip.mixin.movement1.client.LivingRendererGhostInvoker;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Shared drawing helpers for the hand-built renderers: textured quads,
 * the six axis-aligned box faces, and drawing a living entity's model. */
final class MetaDraw {
    private MetaDraw() {}

    /** One quad from four corners in {@code p} (x, y, z each), mapped onto the UV rect. */
    static void quad(VertexConsumer b, PoseStack.Pose pose,
                     float[] p, float u0, float v0, float u1, float v1,
                     int color, int light, float nx, float ny, float nz) {
        b.addVertex(pose, p[0], p[1], p[2]).setColor(color).setUv(u0, v1)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        b.addVertex(pose, p[3], p[4], p[5]).setColor(color).setUv(u1, v1)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        b.addVertex(pose, p[6], p[7], p[8]).setColor(color).setUv(u1, v0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        b.addVertex(pose, p[9], p[10], p[11]).setColor(color).setUv(u0, v0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    // ── the six axis-aligned faces of a box, each with its own UV rect ─────

    static void faceXPos(VertexConsumer b, PoseStack.Pose pose, float x, float y0, float y1,
            float z0, float z1, float u0, float v0, float u1, float v1, int color, int light) {
        // Its y0 corners get v1, and z1 gets u0. faceXNeg lists the same corners in the reverse z
        // order, so each face winds toward its own normal.
        quad(b, pose, new float[]{x, y0, z1, x, y0, z0, x, y1, z0, x, y1, z1}, u0, v0, u1, v1, color, light, 1, 0, 0);
    }
    static void faceXNeg(VertexConsumer b, PoseStack.Pose pose, float x, float y0, float y1,
            float z0, float z1, float u0, float v0, float u1, float v1, int color, int light) {
        quad(b, pose, new float[]{x, y0, z0, x, y0, z1, x, y1, z1, x, y1, z0}, u0, v0, u1, v1, color, light, -1, 0, 0);
    }
    static void faceYPos(VertexConsumer b, PoseStack.Pose pose, float y, float x0, float x1,
            float z0, float z1, float u0, float v0, float u1, float v1, int color, int light) {
        // For Y faces, x0 and z0 set the first corner. faceYNeg reverses x so the face winds
        // toward -y.
        quad(b, pose, new float[]{x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0}, u0, v0, u1, v1, color, light, 0, 1, 0);
    }
    static void faceYNeg(VertexConsumer b, PoseStack.Pose pose, float y, float x0, float x1,
            float z0, float z1, float u0, float v0, float u1, float v1, int color, int light) {
        quad(b, pose, new float[]{x1, y, z0, x1, y, z1, x0, y, z1, x0, y, z0}, u0, v0, u1, v1, color, light, 0, -1, 0);
    }
    static void faceZPos(VertexConsumer b, PoseStack.Pose pose, float z, float x0, float x1,
            float y0, float y1, float u0, float v0, float u1, float v1, int color, int light) {
        // The Z faces swap x0 and x1 between Pos and Neg for the same winding reason.
        quad(b, pose, new float[]{x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z}, u0, v0, u1, v1, color, light, 0, 0, 1);
    }
    static void faceZNeg(VertexConsumer b, PoseStack.Pose pose, float z, float x0, float x1,
            float y0, float y1, float u0, float v0, float u1, float v1, int color, int light) {
        quad(b, pose, new float[]{x1, y0, z, x0, y0, z, x0, y1, z, x1, y1, z}, u0, v0, u1, v1, color, light, 0, 0, -1);
    }

    /** Submits a living entity's model with the given render type, applying the
     * renderer's own scale, rotations and flip the way the living renderer does. */
    static void model(LivingEntityRenderer lr, LivingEntityRenderState s,
            PoseStack ps, SubmitNodeCollector c,
            RenderType type, int light, int overlay, int color) {
        ps.pushPose();
        float scale = s.scale;
        // Scaling comes first, and the same scale is passed to setupRotations, as the living
        // renderer's order requires.
        ps.scale(scale, scale, scale);
        ((LivingRendererGhostInvoker) lr).fwip$setupRotations(s, ps, s.bodyRot, scale);
        // Flips into the model's y-down space; fwip$scale and the shift that follow work in that
        // flipped space.
        ps.scale(-1f, -1f, 1f);
        // the renderer's own per-entity scale hook
        ((LivingEntityRendererInvoker) lr).fwip$scale(s, ps);
        ps.translate(0, -1.501f, 0);
        EntityModel model = lr.getModel();
        // setupAnim must run before submitModel, because the model's part poses are read when it
        // is submitted.
        model.setupAnim(s);                   // pose the model from the render state
        c.submitModel(model, s, ps, type, light, overlay, color, null, 0);
        ps.popPose();
    }
}
