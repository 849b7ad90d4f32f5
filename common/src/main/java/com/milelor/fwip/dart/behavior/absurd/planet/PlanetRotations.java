package com.milelor.fwip.dart.behavior.absurd.planet;

import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** The 24 axis-preserving rotations of the cube, as exact integer matrices
 *  with columns = image of X, Y, Z. Composition, inverse and direction
 *  mapping are precomputed tables. */
public final class PlanetRotations {
    private PlanetRotations() {
    }

    public static final int COUNT = 24;

    /**
     * Row-major: element row*3+col, so m[0], m[3], m[6] is the image of X.
     */
    private static final int[][] M = new int[COUNT][]; // columns X, Y, Z images
    /**
     * Applies b first, then a.
     */
    private static final int[][] COMPOSE = new int[COUNT][COUNT]; // M[a]·M[b]
    private static final int[] INVERSE = new int[COUNT];
    private static final int[] UP = new int[6]; // index of a rotation taking UP to the face
    private static final int[][] DIR_MAP = new int[COUNT][6]; // dir -> dir

    static {
        // 24 signed permutation matrices with determinant +1, generated as
        // all permutations x all sign vectors, filtered to det=+1, with the
        // identity first.
        int n = 0;
        // Identity goes in slot 0 so index 0 means no rotation; the loop skips it.
        M[n++] = new int[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        int[][] perms = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        for (int[] p : perms) {
            // Bit row of s picks that row's sign: 6 permutations × 8 sign vectors give 48
            // matrices, 24 of them with determinant +1.
            for (int s = 0; s < 8; s++) {
                int[] m = new int[9];
                for (int row = 0; row < 3; row++) {
                    m[row * 3 + p[row]] = (((s >> row) & 1) == 0) ? 1 : -1;
                }
                if (det(m) != 1 || same(m, M[0])) {
                    continue;
                }
                M[n++] = m;
            }
        }
        if (n != COUNT) {
            throw new IllegalStateException("cube rotation group has " + n + " elements");
        }
        for (int a = 0; a < COUNT; a++) {
            for (int b = 0; b < COUNT; b++) {
                COMPOSE[a][b] = find(mul(M[a], M[b]));
            }
            // Rotation matrices are orthogonal, so the transpose is the inverse.
            INVERSE[a] = find(transpose(M[a]));
            for (Direction d : Direction.values()) {
                // Unit axis vectors map to unit axis vectors, so getNearest returns the exact
                // direction.
                DIR_MAP[a][d.ordinal()] = dirOf(apply(a,
                        d.getStepX(), d.getStepY(), d.getStepZ())).ordinal();
            }
        }
        // One rotation per face taking UP onto it.
        UP[Direction.UP.ordinal()] = 0;
        // Hand-written row-major matrices; DOWN is a half turn about X. The loop below checks
        // every entry.
        UP[Direction.DOWN.ordinal()] = find(new int[]{1, 0, 0, 0, -1, 0, 0, 0, -1});
        UP[Direction.EAST.ordinal()] = find(new int[]{0, 1, 0, -1, 0, 0, 0, 0, 1});
        UP[Direction.WEST.ordinal()] = find(new int[]{0, -1, 0, 1, 0, 0, 0, 0, 1});
        UP[Direction.SOUTH.ordinal()] = find(new int[]{1, 0, 0, 0, 0, -1, 0, 1, 0});
        UP[Direction.NORTH.ordinal()] = find(new int[]{1, 0, 0, 0, 0, 1, 0, -1, 0});
        for (Direction d : Direction.values()) {
            if (rotate(UP[d.ordinal()], Direction.UP) != d) {
                throw new IllegalStateException("bad up rotation for " + d);
            }
        }
    }

    private static int det(int[] m) {
        return m[0] * (m[4] * m[8] - m[5] * m[7])
                - m[1] * (m[3] * m[8] - m[5] * m[6])
                + m[2] * (m[3] * m[7] - m[4] * m[6]);
    }

    private static boolean same(int[] a, int[] b) {
        for (int i = 0; i < 9; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static int[] mul(int[] a, int[] b) {
        int[] r = new int[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                int s = 0;
                for (int k = 0; k < 3; k++) {
                    s += a[i * 3 + k] * b[k * 3 + j];
                }
                r[i * 3 + j] = s;
            }
        }
        return r;
    }

    private static int[] transpose(int[] m) {
        return new int[]{m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
    }

    /**
     * Throws for any matrix outside the table, including a mistyped UP entry.
     */
    private static int find(int[] m) {
        for (int i = 0; i < COUNT; i++) {
            if (M[i] != null && same(M[i], m)) {
                return i;
            }
        }
        throw new IllegalStateException("not a cube rotation");
    }

    private static Direction dirOf(int[] v) {
        return Direction.getNearest(v[0], v[1], v[2], Direction.UP);
    }

    private static int[] apply(int rot, int x, int y, int z) {
        int[] m = M[rot];
        return new int[]{m[0] * x + m[1] * y + m[2] * z,
                m[3] * x + m[4] * y + m[5] * z,
                m[6] * x + m[7] * y + m[8] * z};
    }

    /** Out-of-range rotation indices fall back to identity. */
    public static int valid(int rot) {
        // The other accessors index the tables directly and throw for indices outside 0..23.
        return rot < 0 || rot >= COUNT ? 0 : rot;
    }

    /** The rotation placing a default block's UP at {@code dir}. */
    public static int up(Direction dir) {
        return UP[dir.ordinal()];
    }

    public static int compose(int a, int b) {
        return COMPOSE[a][b];
    }

    public static int inverse(int rot) {
        return INVERSE[rot];
    }

    /** Where rotation {@code rot} sends {@code d}. */
    public static Direction rotate(int rot, Direction d) {
        return Direction.values()[DIR_MAP[rot][d.ordinal()]];
    }

    /** Element {@code i} of rotation {@code rot}'s row-major matrix. */
    public static int m(int rot, int i) {
        return M[rot][i];
    }

    /** X component of {@code rot} applied to (x, y, z). */
    public static double rx(int rot, double x, double y, double z) {
        int[] m = M[rot];
        return m[0] * x + m[1] * y + m[2] * z;
    }

    /** Y component of {@code rot} applied to (x, y, z). See {@link #rx}. */
    public static double ry(int rot, double x, double y, double z) {
        int[] m = M[rot];
        return m[3] * x + m[4] * y + m[5] * z;
    }

    /** Z component of {@code rot} applied to (x, y, z). See {@link #rx}. */
    public static double rz(int rot, double x, double y, double z) {
        int[] m = M[rot];
        return m[6] * x + m[7] * y + m[8] * z;
    }

    /** Rotate a block-local AABB about the block centre. Rotations are exact
     *  signed permutations, so the image is again an axis-aligned box,
     *  written to {@code out} as min x/y/z then max x/y/z. */
    public static void rotateBox(int rot, double x0, double y0, double z0,
                                 double x1, double y1, double z1, double[] out) {
        // Shift to the block centre so the rotation turns the box in place.
        double ax = x0 - 0.5, ay = y0 - 0.5, az = z0 - 0.5;
        double bx = x1 - 0.5, by = y1 - 0.5, bz = z1 - 0.5;
        double px = rx(rot, ax, ay, az), py = ry(rot, ax, ay, az), pz = rz(rot, ax, ay, az);
        double qx = rx(rot, bx, by, bz), qy = ry(rot, bx, by, bz), qz = rz(rot, bx, by, bz);
        // Negative entries swap corners, so min and max are taken per axis: the DOWN rotation
        // turns a bottom slab (y 0..0.5) into a top slab (y 0.5..1).
        out[0] = Math.min(px, qx) + 0.5;
        out[1] = Math.min(py, qy) + 0.5;
        out[2] = Math.min(pz, qz) + 0.5;
        out[3] = Math.max(px, qx) + 0.5;
        out[4] = Math.max(py, qy) + 0.5;
        out[5] = Math.max(pz, qz) + 0.5;
    }

    /** This signed permutation as a rotation quaternion. */
    public static Quaternionf quaternion(int rot, Quaternionf dest) {
        int[] m = M[rot];
        // JOML's constructor takes values column by column, so each column of the row-major matrix
        // is passed as one group.
        Matrix3f mat = new Matrix3f(
                m[0], m[3], m[6],
                m[1], m[4], m[7],
                m[2], m[5], m[8]);
        // Exact signed permutations are orthonormal, as setFromNormalized requires.
        return dest.setFromNormalized(mat);
    }

    /** A rotation taking {@code from} to {@code to}: prefers one whose UP
     *  lands on {@code preferUp}, then one whose UP lands off that axis,
     *  then the rest; table order breaks ties. Falls back to identity. */
    public static int taking(Direction from, Direction to, Direction preferUp) {
        int best = -1, bestScore = Integer.MIN_VALUE;
        for (int r = 0; r < COUNT; r++) {
            if (rotate(r, from) != to) {
                continue;
            }
            Direction up = rotate(r, Direction.UP);
            // Score 2 when UP lands on preferUp, 1 when it lands off that axis, 0 when it lands
            // opposite preferUp.
            int score = up == preferUp ? 2 : (up.getAxis() == preferUp.getAxis() ? 0 : 1);
            if (score > bestScore) {
                bestScore = score;
                best = r;
            }
        }
        // -1 is left only if no rotation took from to to.
        return best < 0 ? 0 : best;
    }
}
