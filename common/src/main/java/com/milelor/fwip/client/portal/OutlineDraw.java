/*
 * Turns a portal-local outline into quads for a collector: `submit` defers the work to a geometry
 * callback, `emit` splits the shape into one or more quads, and `vertex` maps each local point
 * through the frame to a position relative to `origin`, with a texture coordinate. Every vertex
 * gets the same color, light and frame normal.
 */
package com.milelor.fwip.client.portal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalShape;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Emits a {@link PortalShape} as camera-relative quads through {@code submitCustomGeometry}. Plain
 * rectangles are a single quad; other shapes are tessellated into cells, and when the shape has a
 * blocked region each cell's center is tested against the shape. The render type is chosen by the
 * caller.
 */
public final class OutlineDraw {
    /** Cell edge in portal-local units when tessellating the outline. */
    private static final float CELL = 0.125F;

    private OutlineDraw() {}

    public static void submit(PoseStack ps, SubmitNodeCollector collector, RenderType type,
                              PortalFrame frame, PortalShape shape, Vec3 origin, double lift,
                              int argb, int light) {
        if (shape.empty()) {
            return;
        }
        // The lambda captures every argument, so `emit` runs later, whenever the collector
        // consumes the geometry, and not during this call.
        collector.submitCustomGeometry(ps, type, (pose, buf) ->
                emit(pose, buf, frame, shape, origin, lift, argb, light));
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, PortalFrame f,
                             PortalShape s, Vec3 origin, double lift, int argb, int light) {
        double hw = f.halfW();
        double hh = f.halfH();
        Vec3 n = f.normal();
        float nx = (float) n.x;
        float ny = (float) n.y;
        float nz = (float) n.z;
        // Column count covers the width in CELL steps, at least one; for example, a width of 1.0
        // gives 1.0 / 0.125 = 8 columns.
        int cols = Math.max(1, (int) Math.ceil((s.x1() - s.x0()) / CELL));

        // An unblocked rectangle needs no tessellation: one quad spans its corners,
        // counter-clockwise from (x0, y0).
        if (s.kind() == PortalShape.Kind.RECT && s.blocked() == null) {
            quad(pose, buf, f, origin, lift, hw, hh, s.x0(), s.y0(), s.x1(), s.y0(), s.x1(), s.y1(),
                    s.x0(), s.y1(), nx, ny, nz, argb, light);
            return;
        }

        double cy = (s.y0() + s.y1()) * 0.5;
        // At least two rows are used, so a short shape still gets a row above and below the center
        // line; a height of 2.0 gives 16 rows.
        int rows = Math.max(2, (int) Math.ceil((s.y1() - s.y0()) / CELL));
        for (int i = 0; i < cols; i++) {
            double xa = s.x0() + (s.x1() - s.x0()) * i / cols;
            double xb = s.x0() + (s.x1() - s.x0()) * (i + 1) / cols;
            double ha;
            double hb;
            if (s.kind() == PortalShape.Kind.ELLIPSE) {
                // Column edges are clamped into [x0, x1] so `halfHeightAt` is only asked about x
                // inside the shape's span.
                ha = s.halfHeightAt(Math.min(s.x1(), Math.max(s.x0(), xa)));
                hb = s.halfHeightAt(Math.min(s.x1(), Math.max(s.x0(), xb)));
            } else {
                ha = hb = (s.y1() - s.y0()) * 0.5;
            }
            // Columns whose height is near zero at both edges, such as at an ellipse's tips, would
            // give degenerate quads and are skipped.
            if (ha <= 0.0001 && hb <= 0.0001) {
                continue;
            }
            for (int j = 0; j < rows; j++) {
                // Rows split [-1, 1] evenly and scale by each edge's half-height around the
                // center; with 16 rows, row 0 spans t from -1.0 to -0.875.
                double t0 = -1.0 + 2.0 * j / rows;
                double t1 = -1.0 + 2.0 * (j + 1) / rows;
                double ya0 = cy + ha * t0;
                double ya1 = cy + ha * t1;
                double yb0 = cy + hb * t0;
                double yb1 = cy + hb * t1;
                // Each cell is kept or dropped whole, by whether its center lies inside the shape,
                // so blocked edges come out stepped at cell size.
                if (s.blocked() != null) {
                    double mx = (xa + xb) * 0.5;
                    double my = (ya0 + ya1 + yb0 + yb1) * 0.25;
                    if (!s.contains(mx, my)) {
                        continue;
                    }
                }
                quad(pose, buf, f, origin, lift, hw, hh, xa, ya0, xb, yb0, xb, yb1, xa, ya1,
                        nx, ny, nz, argb, light);
            }
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, PortalFrame f, Vec3 origin,
                             double lift, double hw, double hh, double x0, double y0, double x1,
                             double y1, double x2, double y2, double x3, double y3, float nx,
                             float ny, float nz, int argb, int light) {
        vertex(pose, buf, f, origin, lift, hw, hh, x0, y0, nx, ny, nz, argb, light);
        vertex(pose, buf, f, origin, lift, hw, hh, x1, y1, nx, ny, nz, argb, light);
        vertex(pose, buf, f, origin, lift, hw, hh, x2, y2, nx, ny, nz, argb, light);
        vertex(pose, buf, f, origin, lift, hw, hh, x3, y3, nx, ny, nz, argb, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, PortalFrame f,
                               Vec3 origin, double lift, double hw, double hh, double x, double y,
                               float nx, float ny, float nz, int argb, int light) {
        Vec3 p = f.fromLocal(x, y, lift).subtract(origin);
        // UV maps local x from [-hw, hw] onto [0, 1]; with hw = 0.5, x = -0.5 gives u = 0 and x =
        // 0.5 gives u = 1.
        float u = (float) (0.5 + x / (2.0 * hw));
        float v = (float) (0.5 + y / (2.0 * hh));
        buf.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
