package com.milelor.fwip.portal.misc.my_util;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

/**
 * A flat mesh of triangles in 2D, kept as six coordinates per triangle.
 */
public class Mesh2D {
    /** x0, y0, x1, y1, x2, y2 of each triangle, one after another. */
    public final DoubleArrayList coords = new DoubleArrayList();

    public Mesh2D() {
    }

    /** Adds a triangle; one without area (its corners on one line or the same point) covers nothing and is left out. */
    public void addTriangle(double x0, double y0, double x1, double y1, double x2, double y2) {
        if (Math.abs((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)) < 1.0e-12) return;
        coords.add(x0);
        coords.add(y0);
        coords.add(x1);
        coords.add(y1);
        coords.add(x2);
        coords.add(y2);
    }

    public int getStoredTriangleNum() {
        return coords.size() / 6;
    }

    /** Whether any triangle overlaps the box (edges touching count). */
    public boolean boxIntersects(double minX, double minY, double maxX, double maxY) {
        for (int t = 0; t + 5 < coords.size(); t += 6) {
            if (triangleIntersectsBox(coords.getDouble(t), coords.getDouble(t + 1),
                    coords.getDouble(t + 2), coords.getDouble(t + 3),
                    coords.getDouble(t + 4), coords.getDouble(t + 5), minX, minY, maxX, maxY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Separating axis test: the box's two axes, then the normal of each triangle edge.
     */
    private static boolean triangleIntersectsBox(double ax, double ay, double bx, double by, double cx, double cy,
            double minX, double minY, double maxX, double maxY) {
        if (Math.max(ax, Math.max(bx, cx)) < minX || Math.min(ax, Math.min(bx, cx)) > maxX) return false;
        if (Math.max(ay, Math.max(by, cy)) < minY || Math.min(ay, Math.min(by, cy)) > maxY) return false;
        double[] xs = {ax, bx, cx};
        double[] ys = {ay, by, cy};
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            // The edge normal (-dy, dx); project the triangle and the box's four corners on it.
            double nx = -(ys[j] - ys[i]);
            double ny = xs[j] - xs[i];
            double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE;
            for (int k = 0; k < 3; k++) {
                double p = xs[k] * nx + ys[k] * ny;
                tMin = Math.min(tMin, p);
                tMax = Math.max(tMax, p);
            }
            double b0 = minX * nx + minY * ny, b1 = maxX * nx + minY * ny;
            double b2 = minX * nx + maxY * ny, b3 = maxX * nx + maxY * ny;
            double bMin = Math.min(Math.min(b0, b1), Math.min(b2, b3));
            double bMax = Math.max(Math.max(b0, b1), Math.max(b2, b3));
            if (bMax < tMin || bMin > tMax) return false;
        }
        return true;
    }
}
