package com.milelor.fwip.portal;

import com.milelor.fwip.portal.ip.portal.shape.RectangularPortalShape;
import com.milelor.fwip.portal.ip.portal.shape.SpecialFlatPortalShape;
import com.milelor.fwip.portal.misc.my_util.Mesh2D;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.network.FriendlyByteBuf;

import org.jspecify.annotations.Nullable;

/**
 * A portal's shape: a base form (rectangle/ellipse) plus an optional
 * blocked-cell mask that carves holes into it.
 */
public record PortalShape(Kind kind, float x0, float x1, float y0, float y1, @Nullable BitSet blocked, int cols, int rows, float halfW, float halfH) {
    public enum Kind {RECT, ELLIPSE}

    /** No portal region — renders nothing. */
    public static final PortalShape NONE = new PortalShape(Kind.RECT, 0, 0, 0, 0, null, 0, 0, 0, 0);

    /**
     * Interior heights come from s = 1..47, plus y0 and y1, which gives 48 strips for an ellipse.
     */
    private static final int ELLIPSE_STEPS = 48;
    /**
     * Side of one mask cell: 8 cells per unit.
     */
    public static final float MASK_CELL = 0.125F;

    public static PortalShape rect(double x0, double x1, double y0, double y1) {
        return new PortalShape(Kind.RECT, (float) x0, (float) x1, (float) y0, (float) y1, null, 0, 0, 0, 0);
    }

    public static PortalShape ellipse(double x0, double x1, double y0, double y1) {
        return new PortalShape(Kind.ELLIPSE, (float) x0, (float) x1, (float) y0, (float) y1, null, 0, 0, 0, 0);
    }

    /** This outline with a blocked-cell mask for edge holes in {@code ±halfW, ±halfH}. */
    public PortalShape withMask(@Nullable BitSet mask, double halfW, double halfH) {
        // An empty mask is treated as no mask, and halfW/halfH are then dropped as well.
        if (mask == null || mask.isEmpty())
            return new PortalShape(kind, x0, x1, y0, y1, null, 0, 0, 0, 0);
        return new PortalShape(kind, x0, x1, y0, y1, mask, maskCols(halfW), maskRows(halfH), (float) halfW, (float) halfH);
    }

    public static int maskCols(double halfW) {
        // For example, halfW = 1.0 gives ceil(2.0 / 0.125) = 16 columns. The count is never below
        // 1.
        return Math.max(1, (int) Math.ceil(2.0 * halfW / MASK_CELL));
    }

    public static int maskRows(double halfH) {
        return Math.max(1, (int) Math.ceil(2.0 * halfH / MASK_CELL));
    }

    /**
     * Row-major index counted from the (-halfW, -halfH) corner, or -1 outside the grid. With halfW
     * = halfH = 1 and cols = 16, the point (0, 0) gives c = 8, r = 8, index 136.
     */
    public static int maskIndex(double x, double y, double halfW, double halfH, int cols, int rows) {
        int c = (int) Math.floor((x + halfW) / MASK_CELL);
        int r = (int) Math.floor((y + halfH) / MASK_CELL);
        if (c < 0 || r < 0 || c >= cols || r >= rows) return -1;
        return r * cols + c;
    }

    /** Does the outline (base shape) contain this point? */
    public boolean outlineContains(double x, double y) {
        if (x < x0 || x > x1 || y < y0 || y > y1) return false;
        if (kind == Kind.RECT) return true;
        double cx = (x0 + x1) * 0.5, cy = (y0 + y1) * 0.5;
        double rx = (x1 - x0) * 0.5, ry = (y1 - y0) * 0.5;
        // A zero-width or zero-height ellipse contains no points.
        if (rx <= 1e-6 || ry <= 1e-6) return false;
        double dx = (x - cx) / rx, dy = (y - cy) / ry;
        return dx * dx + dy * dy <= 1.0;
    }

    /** Outline contains AND the point's mask cell is not blocked. */
    public boolean contains(double x, double y) {
        if (!outlineContains(x, y)) return false;
        if (blocked == null) return true;
        int i = maskIndex(x, y, halfW, halfH, cols, rows);
        // Points inside the outline but outside the mask grid count as free.
        return i < 0 || !blocked.get(i);
    }

    public boolean empty() {
        // Either side under 0.001 makes the shape empty.
        return this.x1 - this.x0 < 0.001 || this.y1 - this.y0 < 0.001;
    }

    /**
     * Half-height of the base shape at {@code x} (holes ignored): 0 outside,
     * the full rect half-height for a rectangle, the ellipse chord otherwise.
     */
    public double halfHeightAt(double x) {
        if (x < this.x0 || x > this.x1) return 0;
        double ry = (this.y1 - this.y0) * 0.5;
        if (this.kind == Kind.RECT) return ry;
        double cx = (this.x0 + this.x1) * 0.5;
        double rx = (this.x1 - this.x0) * 0.5;
        if (rx <= 1e-6) return 0;
        double u = (x - cx) / rx;
        return ry * Math.sqrt(Math.max(0, 1.0 - u * u));
    }

    /**
     * Conversion for the engine. null = render nothing (empty or no triangles);
     * the default-rect instance for a full, unmasked rect; otherwise a mesh built
     * from horizontal strips, with the mask splitting each strip into free spans.
     */
    public com.milelor.fwip.portal.ip.portal.shape.@Nullable PortalShape toEngineShape(double windowHalfW, double windowHalfH) {
        if (this.empty()) return null;
        double e = 1e-4;
        // Matching the window within 1e-4 lets the shared rectangle instance replace a mesh.
        if (this.kind == Kind.RECT && this.blocked == null
                && Math.abs(this.x0 + windowHalfW) < e && Math.abs(this.x1 - windowHalfW) < e
                && Math.abs(this.y0 + windowHalfH) < e && Math.abs(this.y1 - windowHalfH) < e) {
            return RectangularPortalShape.INSTANCE;
        }

        Mesh2D mesh = new Mesh2D();
        TreeSet<Double> heights = new TreeSet<>();
        heights.add((double) this.y0);
        heights.add((double) this.y1);
        double cy = (this.y0 + this.y1) * 0.5;
        double ry = (this.y1 - this.y0) * 0.5;
        if (this.kind == Kind.ELLIPSE) {
            for (int s = 1; s < ELLIPSE_STEPS; s++)
                heights.add(cy + ry * Math.sin(-Math.PI / 2.0 + Math.PI * s / ELLIPSE_STEPS));
        }
        if (this.blocked != null) {
            // Mask row boundaries are added as heights so that every strip lies within a single
            // mask row. strip() relies on this when it reads the row at the strip's middle.
            for (int r = 0; r <= this.rows; r++) {
                double y = -this.halfH + r * MASK_CELL;
                if (y > this.y0 && y < this.y1) heights.add(y);
            }
        }

        Double prev = null;
        for (double y : heights) {
            // Strips thinner than 1e-7 are skipped. The TreeSet only removes exact duplicates, not
            // near-equal doubles.
            if (prev != null && y - prev > 1e-7) strip(mesh, prev, y, windowHalfW, windowHalfH);
            prev = y;
        }
        // This is reached when every strip was degenerate or fully blocked.
        if (mesh.getStoredTriangleNum() == 0) return null;
        return new SpecialFlatPortalShape(mesh);
    }

    /**
     * [left,right] of the base outline at height y. A degenerate (zero-height)
     * ellipse reports zero width at its center.
     */
    private double[] extentAt(double y) {
        if (this.kind == Kind.RECT) return new double[]{this.x0, this.x1};
        double cx = (this.x0 + this.x1) * 0.5, rx = (this.x1 - this.x0) * 0.5;
        double cy = (this.y0 + this.y1) * 0.5, ry = (this.y1 - this.y0) * 0.5;
        if (ry <= 1e-9) return new double[]{cx, cx}; // degenerate sliver: no width
        double v = (y - cy) / ry;
        double w = rx * Math.sqrt(Math.max(0.0, 1.0 - v * v));
        return new double[]{cx - w, cx + w};
    }

    /**
     * One horizontal strip [ya..yb]: the base outline's trapezoid, clipped to
     * each free x-span of the mask row at the strip's middle, fanned into
     * triangles in coords normalized by {@code hw, hh}.
     */
    private void strip(Mesh2D mesh, double ya, double yb, double hw, double hh) {
        double[] a = this.extentAt(ya), b = this.extentAt(yb);
        if (a[1] - a[0] < 1e-9 && b[1] - b[0] < 1e-9) return; // both ends degenerate
        // Free x-spans for this strip: the gaps between blocked cells of the middle row.
        List<double[]> free = new ArrayList<>();
        if (this.blocked == null) {
            free.add(new double[]{-Double.MAX_VALUE, Double.MAX_VALUE});
        } else {
            // Sampling the strip's middle picks the single mask row the strip lies in.
            int row = (int) Math.floor(((ya + yb) * 0.5 + this.halfH) / MASK_CELL);
            double start = -Double.MAX_VALUE;
            // A row outside the grid has no blocked cells, so the whole strip stays free.
            if (row >= 0 && row < this.rows) for (int c = 0; c < this.cols; c++) {
                if (this.blocked.get(row * this.cols + c)) {
                    double bx0 = -this.halfW + c * MASK_CELL;
                    // Adjacent blocked cells merge because start jumps past each one. Only gaps of
                    // positive width become spans.
                    if (bx0 > start) free.add(new double[]{start, bx0});
                    start = bx0 + MASK_CELL;
                }
            }
            // The last span is open to the right. With no blocked cells, it covers the whole row.
            free.add(new double[]{start, Double.MAX_VALUE});
        }
        for (double[] f : free) {
            // Quad: bottom-left, bottom-right, top-right, top-left, clipped to the span.
            List<double[]> poly = new ArrayList<>(List.of(
                    new double[]{a[0], ya}, new double[]{a[1], ya},
                    new double[]{b[1], yb}, new double[]{b[0], yb}));
            // The ±Double.MAX_VALUE bounds are passed through unclipped by clipX.
            poly = clipX(poly, f[0], true);
            poly = clipX(poly, f[1], false);
            // Fewer than 3 vertices means the span misses this trapezoid.
            if (poly.size() < 3) continue;
            double[] p0 = poly.get(0);
            // A fan from p0 is valid because clipping a convex quad by half-planes keeps it
            // convex.
            for (int k = 1; k + 1 < poly.size(); k++) {
                double[] p1 = poly.get(k), p2 = poly.get(k + 1);
                mesh.addTriangle(norm(p0[0], hw), norm(p0[1], hh),
                        norm(p1[0], hw), norm(p1[1], hh),
                        norm(p2[0], hw), norm(p2[1], hh));
            }
        }
    }

    private static double norm(double v, double half) {
        // Maps to [-1, 1] of the window half-size. Points beyond the window are flattened onto its
        // edge.
        return Math.max(-1, Math.min(1, v / half));
    }

    /** Clip a convex polygon to x {@code >= at} (keepAbove) or {@code <= at}. */
    private static List<double[]> clipX(List<double[]> in, double at, boolean keepAbove) {
        if (Math.abs(at) == Double.MAX_VALUE) return in; // unbounded side
        List<double[]> out = new ArrayList<>();
        for (int k = 0; k < in.size(); k++) {
            double[] cur = in.get(k), nxt = in.get((k + 1) % in.size());
            boolean curIn = keepAbove ? cur[0] >= at : cur[0] <= at;
            boolean nxtIn = keepAbove ? nxt[0] >= at : nxt[0] <= at;
            if (curIn) out.add(cur);
            if (curIn != nxtIn) {
                // Both points lie on opposite sides of at, so the denominator is nonzero and t
                // falls in [0, 1].
                double t = (at - cur[0]) / (nxt[0] - cur[0]);
                out.add(new double[]{at, cur[1] + (nxt[1] - cur[1]) * t});
            }
        }
        return out;
    }

    /**
     * The field order must match read() exactly.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeByte(this.kind.ordinal());
        buf.writeFloat(this.x0);
        buf.writeFloat(this.x1);
        buf.writeFloat(this.y0);
        buf.writeFloat(this.y1);
        buf.writeBoolean(this.blocked != null);
        if (this.blocked != null) {
            buf.writeVarInt(this.cols);
            buf.writeVarInt(this.rows);
            buf.writeFloat(this.halfW);
            buf.writeFloat(this.halfH);
            buf.writeByteArray(this.blocked.toByteArray());
        }
    }

    /** Reads and sanitizes a shape from the network. */
    public static PortalShape read(FriendlyByteBuf buf) {
        // Any byte other than 1 reads as RECT.
        Kind kind = buf.readByte() == 1 ? Kind.ELLIPSE : Kind.RECT;
        float x0 = clamp(buf.readFloat()), x1 = clamp(buf.readFloat());
        float y0 = clamp(buf.readFloat()), y1 = clamp(buf.readFloat());
        if (buf.readBoolean()) {
            // Columns and rows are clamped to 1..1024. The mask read is capped at 1024 * 1024 / 8
            // bytes, one bit per cell of the largest grid.
            int cols = Math.min(1024, Math.max(1, buf.readVarInt()));
            int rows = Math.min(1024, Math.max(1, buf.readVarInt()));
            float hw = clamp(buf.readFloat()), hh = clamp(buf.readFloat());
            BitSet mask = BitSet.valueOf(buf.readByteArray(1024 * 1024 / 8));
            return new PortalShape(kind, x0, x1, y0, y1, mask, cols, rows, hw, hh);
        }
        return new PortalShape(kind, x0, x1, y0, y1, null, 0, 0, 0, 0);
    }

    /** Finite values only, clamped to ±64. */
    private static float clamp(float f) {
        // NaN and infinities become 0.
        return Float.isFinite(f) ? Math.max(-64, Math.min(64, f)) : 0;
    }
}
