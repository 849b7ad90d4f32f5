/*
 * Simulates a hanging cloth as a cols by rows grid of point masses stepped with position Verlet,
 * with positions kept relative to a world origin. The constructor copies the start and target
 * shapes from flat xyz arrays and precomputes rest lengths for structural, shear and bend links.
 * updatePins sets each point's pin state from the unzip amount and must run before step, which
 * reads those states. Each step saves the last positions, integrates free and closing points, adds
 * rain, then relaxes the links and resolves collisions for several passes. kick adds velocity by
 * shifting previous positions, and ix, iy and iz blend last and current positions for rendering.
 */
package com.milelor.fwip.client.absurd.worldseam;

import java.util.List;
import java.util.Random;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Verlet point-mass cloth on a cols x rows grid, in coordinates relative to an origin. Pinned
 * points hold their rest shape, closing points are pulled firmly back to it, and free points run
 * position Verlet with wind, gravity, flutter, rain, distance constraints and collision.
 */
final class SeamCloth {
    /**
     * Scales the gravity vector each step: with gravity (0, -1, 0) a free point gains -0.0065 in y
     * per step before damping.
     */
    private static final float GRAVITY = 0.0065F;
    /**
     * Multiplies the implied velocity every step, so 3.5% of motion is lost per step.
     */
    private static final float DAMPING = 0.965F;
    /**
     * Link relaxation passes per step, with a collision pass after each one.
     */
    private static final int ITERATIONS = 5;
    /** Pull strength of free points toward their target. */
    private static final float PEEL = 0.035F;
    /** Pull strength of closing points toward their rest shape. */
    private static final float CLOSE = 0.45F;

    /** Tells whether a world position is blocked for the cloth. */
    interface SeamAvoid {
        /**
         * Receives world coordinates (the origin already added); true means the point may not sit
         * there.
         */
        boolean solid(double x, double y, double z);
    }

    final int cols;
    final int rows;
    /**
     * Mixed into the per-step random seed, so cloths with different sides flutter differently on
     * the same tick.
     */
    final int side;
    final float[] x;
    final float[] y;
    final float[] z;
    /**
     * Previous positions; the Verlet velocity of a point is x - px.
     */
    final float[] px;
    final float[] py;
    final float[] pz;
    /** Last-step positions, for render interpolation. */
    final float[] lx;
    final float[] ly;
    final float[] lz;
    /** Rest shape, used for pinned and closing points and for constraint lengths. */
    final float[] rx;
    final float[] ry;
    final float[] rz;
    /** Targets free points are pulled toward (local coords). */
    final float[] tx;
    final float[] ty;
    final float[] tz;
    /** Unzip parameter per column; a column is zipped while this exceeds the open amount. */
    final float[] along;
    /** 0 free, 1 hard pin (top row, end columns, bare points, zipped), 2 closing (pull toward the rest shape). */
    final byte[] pin;
    /** Points that are always held pinned. */
    final boolean[] bare;

    /**
     * Indexed by the lower-index point k: lenH links to (i+1, j), lenV to (i, j+1), lenD to (i+1,
     * j+1), lenA links (i+1, j) to (i, j+1), and lenBH and lenBV are bend links two points away.
     * Edge entries with no neighbour stay 0 and are never read, because step checks the same
     * bounds.
     */
    private final float[] lenH;
    private final float[] lenV;
    private final float[] lenD;
    private final float[] lenA;
    private final float[] lenBH;
    private final float[] lenBV;

    /**
     * True when no point moved more than 1e-4 (summed absolute axis change) during the last step.
     */
    boolean settled;

    /**
     * local and target hold x, y, z per point in idx order, so each needs at least 3 * cols * rows
     * entries; along is stored as given and needs at least cols entries.
     */
    SeamCloth(final int cols, final int rows, final int side,
            final float[] local, final float[] target, final float[] along) {
        this.cols = cols;
        this.rows = rows;
        this.side = side;
        final int n = cols * rows;
        x = new float[n];
        y = new float[n];
        z = new float[n];
        px = new float[n];
        py = new float[n];
        pz = new float[n];
        lx = new float[n];
        ly = new float[n];
        lz = new float[n];
        rx = new float[n];
        ry = new float[n];
        rz = new float[n];
        tx = new float[n];
        ty = new float[n];
        tz = new float[n];
        pin = new byte[n];
        bare = new boolean[n];
        this.along = along;
        for (int k = 0; k < n; k++) {
            // Current, previous, last and rest positions all start equal, so the cloth begins at
            // rest with zero velocity.
            x[k] = px[k] = lx[k] = rx[k] = local[k * 3];
            y[k] = py[k] = ly[k] = ry[k] = local[k * 3 + 1];
            z[k] = pz[k] = lz[k] = rz[k] = local[k * 3 + 2];
            tx[k] = target[k * 3];
            ty[k] = target[k * 3 + 1];
            tz[k] = target[k * 3 + 2];
        }

        lenH = new float[n];
        lenV = new float[n];
        lenD = new float[n];
        lenA = new float[n];
        lenBH = new float[n];
        lenBV = new float[n];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                final int k = idx(i, j);
                if (i + 1 < cols) {
                    lenH[k] = restDist(k, idx(i + 1, j));
                }
                if (j + 1 < rows) {
                    lenV[k] = restDist(k, idx(i, j + 1));
                }
                if (i + 1 < cols && j + 1 < rows) {
                    lenD[k] = restDist(k, idx(i + 1, j + 1));
                    lenA[k] = restDist(idx(i + 1, j), idx(i, j + 1));
                }
                if (i + 2 < cols) {
                    lenBH[k] = restDist(k, idx(i + 2, j));
                }
                if (j + 2 < rows) {
                    lenBV[k] = restDist(k, idx(i, j + 2));
                }
            }
        }
    }

    private float restDist(final int from, final int to) {
        final float dx = rx[to] - rx[from];
        final float dy = ry[to] - ry[from];
        final float dz = rz[to] - rz[from];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Column-major layout: with rows = 4, point (2, 1) is index 9.
     */
    int idx(final int i, final int j) {
        return i * rows + j;
    }

    /**
     * Re-derives pins for the current unzip state. The last row, the end columns and bare points
     * stay hard-pinned to the rest shape.
     */
    void updatePins(final double openTo, final boolean closing) {
        for (int i = 0; i < cols; i++) {
            // The 1e-4 margin means a column whose along equals openTo counts as open: along 0.5
            // with openTo 0.5 gives free points.
            final boolean zipped = along[i] > openTo + 1.0E-4;
            final boolean tip = i == 0 || i == cols - 1;
            for (int j = 0; j < rows; j++) {
                final int k = idx(i, j);
                byte p;
                // Hard pins are checked first, so the last row, end columns and bare points stay
                // pinned even while closing.
                if (j == rows - 1 || tip || bare[k]) {
                    p = 1;
                } else if (zipped) {
                    p = closing ? (byte) 2 : (byte) 1;
                } else {
                    p = 0;
                }
                pin[k] = p;
            }
        }
    }

    void step(final Level level, final Vec3 origin, final Vec3 wind, final Vec3 gravity,
            final float flutter, final boolean raining, final long time,
            final List<AABB> banners, final SeamAvoid avoid) {
        final int n = x.length;
        // Snapshot before any change; lx, ly and lz serve interpolation, the settled test and the
        // collision fallback.
        System.arraycopy(x, 0, lx, 0, n);
        System.arraycopy(y, 0, ly, 0, n);
        System.arraycopy(z, 0, lz, 0, n);
        // Seeded from tick and side, so the same tick and side repeat the same flutter and rain.
        final Random rng = new Random(time * 31L + side * 7);

        for (int k = 0; k < n; k++) {
            if (pin[k] == 1) {
                // Setting the previous position too keeps a hard-pinned point's velocity at zero.
                x[k] = px[k] = rx[k];
                y[k] = py[k] = ry[k];
                z[k] = pz[k] = rz[k];
                continue;
            }
            // Velocity implied by the last displacement, damped: a point that moved 0.1 last step
            // carries 0.0965.
            final float vx = (x[k] - px[k]) * DAMPING;
            final float vy = (y[k] - py[k]) * DAMPING;
            final float vz = (z[k] - pz[k]) * DAMPING;
            px[k] = x[k];
            py[k] = y[k];
            pz[k] = z[k];

            // Wind is added unscaled, while gravity is scaled by GRAVITY.
            float fx = (float) (wind.x + gravity.x * GRAVITY);
            float fy = (float) (wind.y + gravity.y * GRAVITY);
            float fz = (float) (wind.z + gravity.z * GRAVITY);
            if (flutter > 0.0F) {
                fx += (rng.nextFloat() - 0.5F) * flutter;
                fy += (rng.nextFloat() - 0.5F) * flutter;
                fz += (rng.nextFloat() - 0.5F) * flutter;
            }
            x[k] += vx + fx;
            y[k] += vy + fy;
            z[k] += vz + fz;

            // Free points drift toward their target each step; closing points pull firmly toward
            // their rest anchor.
            final float s = pin[k] == 2 ? CLOSE : PEEL;
            final float gx = pin[k] == 2 ? rx[k] : tx[k];
            final float gy = pin[k] == 2 ? ry[k] : ty[k];
            final float gz = pin[k] == 2 ? rz[k] : tz[k];
            x[k] += (gx - x[k]) * s;
            y[k] += (gy - y[k]) * s;
            z[k] += (gz - z[k]) * s;
        }

        // Three random picks; any that is not free (pin 0) is skipped, so between zero and three
        // points dip per step.
        if (raining) {
            for (int d = 0; d < 3; d++) {
                final int k = rng.nextInt(n);
                if (pin[k] == 0) {
                    y[k] -= 0.015F + rng.nextFloat() * 0.01F;
                }
            }
        }

        // Links are solved in order, each using positions already moved by earlier links;
        // stiffness is 1 for structural, 0.5 for shear and 0.25 for bend links.
        for (int it = 0; it < ITERATIONS; it++) {
            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    final int k = idx(i, j);
                    if (i + 1 < cols) {
                        solve(k, idx(i + 1, j), lenH[k], 1.0F);
                    }
                    if (j + 1 < rows) {
                        solve(k, idx(i, j + 1), lenV[k], 1.0F);
                    }
                    if (i + 1 < cols && j + 1 < rows) {
                        solve(k, idx(i + 1, j + 1), lenD[k], 0.5F);
                        solve(idx(i + 1, j), idx(i, j + 1), lenA[k], 0.5F);
                    }
                    if (i + 2 < cols) {
                        solve(k, idx(i + 2, j), lenBH[k], 0.25F);
                    }
                    if (j + 2 < rows) {
                        solve(k, idx(i, j + 2), lenBV[k], 0.25F);
                    }
                }
            }
            collide(origin, banners, avoid);
        }

        settled = true;
        for (int k = 0; k < n && settled; k++) {
            if (Math.abs(x[k] - lx[k]) + Math.abs(y[k] - ly[k]) + Math.abs(z[k] - lz[k]) > 1.0E-4F) {
                settled = false;
            }
        }
    }

    /**
     * Moves both ends along the link to restore its rest length scaled by stiffness. With d = 1.2,
     * len = 1 and stiffness 1, diff is 1/6 and each free end moves dx/12, leaving a distance of
     * 1.0.
     */
    private void solve(final int from, final int to, final float len, final float stiffness) {
        final float dx = x[to] - x[from];
        final float dy = y[to] - y[from];
        final float dz = z[to] - z[from];
        final float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points give no direction, and dividing by d would fail.
        if (d < 1.0E-6F) {
            return;
        }
        final float diff = (d - len) / d * stiffness;
        // Closing points (pin 2) count as movable here; only hard pins are fixed.
        final boolean fa = pin[from] != 1;
        final boolean fb = pin[to] != 1;
        if (!fa && !fb) {
            return;
        }
        // If one end is hard-pinned, the other end takes the whole correction.
        final float wa = fa && fb ? 0.5F : (fa ? 1.0F : 0.0F);
        final float wb = fa && fb ? 0.5F : (fb ? 1.0F : 0.0F);
        x[from] += dx * diff * wa;
        y[from] += dy * diff * wa;
        z[from] += dz * diff * wa;
        x[to] -= dx * diff * wb;
        y[to] -= dy * diff * wb;
        z[to] -= dz * diff * wb;
    }

    private void collide(final Vec3 origin, final List<AABB> banners, final SeamAvoid avoid) {
        final double ox = origin.x;
        final double oy = origin.y;
        final double oz = origin.z;
        for (int k = 0; k < x.length; k++) {
            // Hard-pinned points stay exactly on the rest shape.
            if (pin[k] == 1) {
                continue;
            }
            double wx = x[k] + ox;
            double wy = y[k] + oy;
            double wz = z[k] + oz;
            // Boxes are handled in list order, and each later box sees the position already moved
            // by earlier ones.
            for (final AABB box : banners) {
                // Strict tests, so a point lying on a face counts as outside.
                if (wx <= box.minX || wx >= box.maxX || wy <= box.minY || wy >= box.maxY
                        || wz <= box.minZ || wz >= box.maxZ) {
                    continue;
                }
                // Project out through the shallowest face.
                final double dxn = wx - box.minX;
                final double dxp = box.maxX - wx;
                final double dzn = wz - box.minZ;
                final double dzp = box.maxZ - wz;
                final double dyp = box.maxY - wy;
                // The candidates are the four side faces and the top, so a point is never pushed
                // out downward; ties go to -x, +x, -z, +z, then the top.
                final double m = Math.min(Math.min(dxn, dxp), Math.min(Math.min(dzn, dzp), dyp));
                if (m == dxn) {
                    wx = box.minX;
                } else if (m == dxp) {
                    wx = box.maxX;
                } else if (m == dzn) {
                    wz = box.minZ;
                } else if (m == dzp) {
                    wz = box.maxZ;
                } else {
                    wy = box.maxY;
                }
            }
            if (avoid.solid(wx, wy, wz)) {
                // Walk back toward the point's previous position until a free spot is found.
                final double bx = lx[k] + ox;
                final double by = ly[k] + oy;
                final double bz = lz[k] + oz;
                // With the previous position free, tries 1/4, 2/4, 3/4 and then the whole way
                // back, keeping the first free spot.
                if (!avoid.solid(bx, by, bz)) {
                    for (int s = 1; s <= 4; s++) {
                        final double t = s / 4.0;
                        final double cx = wx + (bx - wx) * t;
                        final double cy = wy + (by - wy) * t;
                        final double cz = wz + (bz - wz) * t;
                        if (!avoid.solid(cx, cy, cz)) {
                            wx = cx;
                            wy = cy;
                            wz = cz;
                            break;
                        }
                    }
                } else {
                    // The previous position is blocked too, so the point simply returns there.
                    wx = bx;
                    wy = by;
                    wz = bz;
                }
            }
            // Results are stored back as local floats relative to the origin.
            x[k] = (float) (wx - ox);
            y[k] = (float) (wy - oy);
            z[k] = (float) (wz - oz);
        }
    }

    /** Imparts a kick on a column range (Verlet velocity via position shift). */
    void kick(final int fromCol, final int toCol, final Vec3 v) {
        // The range is clamped to the grid; an inverted range does nothing.
        for (int i = Math.max(0, fromCol); i <= Math.min(cols - 1, toCol); i++) {
            // The last row is skipped because it is always hard-pinned; with one row nothing runs,
            // so there is no division by zero below.
            for (int j = 0; j < rows - 1; j++) { // row 0 moves the most
                final int k = idx(i, j);
                if (pin[k] == 1) {
                    continue;
                }
                // With rows = 5 the weight is 1 at j = 0 and 0.25 at j = 3.
                final float w = (rows - 1 - j) / (float) (rows - 1);
                // Lowering the previous position by v * w raises the implied velocity x - px by v
                // * w on the next step.
                px[k] -= (float) v.x * w;
                py[k] -= (float) v.y * w;
                pz[k] -= (float) v.z * w;
            }
        }
    }

    /** Runs 60 windless steps so a fresh cloth starts relaxed. */
    void presettle(final Level level, final Vec3 origin, final Vec3 gravity, final long time,
            final SeamAvoid avoid) {
        for (int i = 0; i < 60; i++) {
            // Uses ticks time - 60 to time - 1 so each pass gets its own seed; there are no
            // banners, no flutter and no rain, and pins must already be set.
            step(level, origin, Vec3.ZERO, gravity, 0.0F, false, time - 60L + i, List.of(), avoid);
        }
    }

    /** Interpolated (smooth-render) position of one point. */
    float ix(final int k, final float partial) {
        // partial 0 gives the position at the start of the last step, and 1 gives the current one.
        return lx[k] + (x[k] - lx[k]) * partial;
    }

    float iy(final int k, final float partial) {
        return ly[k] + (y[k] - ly[k]) * partial;
    }

    float iz(final int k, final float partial) {
        return lz[k] + (z[k] - lz[k]) * partial;
    }
}
