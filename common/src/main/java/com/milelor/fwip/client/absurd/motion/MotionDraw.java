/*
 * Writes hand-built geometry into a VertexConsumer: vertex emits one complete vertex, faceZ builds
 * a single quad in a Z plane, and box builds all six faces of a cuboid from UV rectangles made by
 * px. It also holds two easing curves; MotionPoses uses easeOutBack for the eased body turn.
 */
package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Box/vertex primitives and shared easing. */
final class MotionDraw {
    private MotionDraw() {}

    /**
     * The pose transforms both the position and the normal, so callers pass local coordinates and
     * axis normals; no overlay tint is applied.
     */
    static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        buffer.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /**
     * The texture top v0 goes at y1 and v1 at y0, because y rises while v runs down the image.
     * With back set, the x corners swap and the normal becomes -Z, which reverses the winding; u
     * is mirrored with them so the image still reads left to right from behind.
     */
    static void faceZ(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float x1, float y1, float z, float u0, float v0, float u1, float v1, int color, int light, boolean back) {
        if (!back) {
            vertex(buffer, pose, x0, y0, z, u0, v1, color, light, 0, 0, 1);
            vertex(buffer, pose, x1, y0, z, u1, v1, color, light, 0, 0, 1);
            vertex(buffer, pose, x1, y1, z, u1, v0, color, light, 0, 0, 1);
            vertex(buffer, pose, x0, y1, z, u0, v0, color, light, 0, 0, 1);
        } else {
            vertex(buffer, pose, x1, y0, z, u0, v1, color, light, 0, 0, -1);
            vertex(buffer, pose, x0, y0, z, u1, v1, color, light, 0, 0, -1);
            vertex(buffer, pose, x0, y1, z, u1, v0, color, light, 0, 0, -1);
            vertex(buffer, pose, x1, y1, z, u0, v0, color, light, 0, 0, -1);
        }
    }

    /**
     * Each UV array is {u0, v0, u1, v1} as px builds it. Top uses up, bottom uses down, and all
     * four sides use side, with v0 on the upper edge y1.
     */
    static void box(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1, float[] up, float[] side, float[] down, int color, int light) {
        vertex(buffer, pose, x0, y1, z0, up[0], up[1], color, light, 0, 1, 0);
        vertex(buffer, pose, x0, y1, z1, up[0], up[3], color, light, 0, 1, 0);
        vertex(buffer, pose, x1, y1, z1, up[2], up[3], color, light, 0, 1, 0);
        vertex(buffer, pose, x1, y1, z0, up[2], up[1], color, light, 0, 1, 0);
        vertex(buffer, pose, x0, y0, z1, down[0], down[1], color, light, 0, -1, 0);
        vertex(buffer, pose, x0, y0, z0, down[0], down[3], color, light, 0, -1, 0);
        vertex(buffer, pose, x1, y0, z0, down[2], down[3], color, light, 0, -1, 0);
        vertex(buffer, pose, x1, y0, z1, down[2], down[1], color, light, 0, -1, 0);
        vertex(buffer, pose, x1, y0, z0, side[0], side[3], color, light, 0, 0, -1);
        vertex(buffer, pose, x0, y0, z0, side[2], side[3], color, light, 0, 0, -1);
        vertex(buffer, pose, x0, y1, z0, side[2], side[1], color, light, 0, 0, -1);
        vertex(buffer, pose, x1, y1, z0, side[0], side[1], color, light, 0, 0, -1);
        vertex(buffer, pose, x0, y0, z1, side[0], side[3], color, light, 0, 0, 1);
        vertex(buffer, pose, x1, y0, z1, side[2], side[3], color, light, 0, 0, 1);
        vertex(buffer, pose, x1, y1, z1, side[2], side[1], color, light, 0, 0, 1);
        vertex(buffer, pose, x0, y1, z1, side[0], side[1], color, light, 0, 0, 1);
        vertex(buffer, pose, x0, y0, z0, side[0], side[3], color, light, -1, 0, 0);
        vertex(buffer, pose, x0, y0, z1, side[2], side[3], color, light, -1, 0, 0);
        vertex(buffer, pose, x0, y1, z1, side[2], side[1], color, light, -1, 0, 0);
        vertex(buffer, pose, x0, y1, z0, side[0], side[1], color, light, -1, 0, 0);
        vertex(buffer, pose, x1, y0, z1, side[0], side[3], color, light, 1, 0, 0);
        vertex(buffer, pose, x1, y0, z0, side[2], side[3], color, light, 1, 0, 0);
        vertex(buffer, pose, x1, y1, z0, side[2], side[1], color, light, 1, 0, 0);
        vertex(buffer, pose, x1, y1, z1, side[0], side[1], color, light, 1, 0, 0);
    }

    /**
     * Turns a pixel rectangle into normalized UVs: px(0, 0, 16, 8, 64, 32) gives {0, 0, 0.25,
     * 0.25}.
     */
    static float[] px(float u0, float v0, float u1, float v1, float tw, float th) {
        return new float[]{ u0 / tw, v0 / th, u1 / tw, v1 / th };
    }

    /** Back-out easing (overshoot 1.70158); reaches exactly 1 at t = 1. */
    static float easeOutBack(float t) {
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        // It gives 0 at t = 0 and overshoots before settling, so t = 0.5 gives about 1.088; t
        // outside 0..1 is not clamped.
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    /**
     * This is smoothstep 3t² - 2t³ applied after clamping, so t = 0.25 gives 0.15625 and any t
     * past 1 gives 1.
     */
    static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }
}
