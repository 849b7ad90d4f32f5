package com.milelor.fwip.portal.misc.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * An immutable quaternion of doubles, used as a rotation.
 */
public final class DQuaternion {
    /** The rotation that leaves every vector as it is. */
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);

    public final double x;
    public final double y;
    public final double z;
    public final double w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * The rotation whose matrix has the columns {@code ax}, {@code ay} and {@code az}, i.e. the rotation taking
     * the unit X, Y and Z axes onto them. The three vectors must be orthonormal and right-handed.
     */
    public static DQuaternion matrixToQuaternion(Vec3 ax, Vec3 ay, Vec3 az) {
        // Matrix entries m[row][col]; column c is the image of axis c.
        double m00 = ax.x, m10 = ax.y, m20 = ax.z;
        double m01 = ay.x, m11 = ay.y, m21 = ay.z;
        double m02 = az.x, m12 = az.y, m22 = az.z;
        double trace = m00 + m11 + m22;
        double qx, qy, qz, qw;
        // The branch with the largest diagonal term keeps the square root away from zero.
        if (trace > 0) {
            double s = Math.sqrt(trace + 1.0) * 2;
            qw = 0.25 * s;
            qx = (m21 - m12) / s;
            qy = (m02 - m20) / s;
            qz = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1.0 + m00 - m11 - m22) * 2;
            qw = (m21 - m12) / s;
            qx = 0.25 * s;
            qy = (m01 + m10) / s;
            qz = (m02 + m20) / s;
        } else if (m11 > m22) {
            double s = Math.sqrt(1.0 + m11 - m00 - m22) * 2;
            qw = (m02 - m20) / s;
            qx = (m01 + m10) / s;
            qy = 0.25 * s;
            qz = (m12 + m21) / s;
        } else {
            double s = Math.sqrt(1.0 + m22 - m00 - m11) * 2;
            qw = (m10 - m01) / s;
            qx = (m02 + m20) / s;
            qy = (m12 + m21) / s;
            qz = 0.25 * s;
        }
        return new DQuaternion(qx, qy, qz, qw).getNormalized();
    }

    /** For a unit quaternion, the inverse rotation. */
    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }

    /** {@code this * other}: the rotation that applies {@code other} first, then this. */
    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w,
                w * o.w - x * o.x - y * o.y - z * o.z);
    }

    /** The same rotation scaled to unit length; a zero quaternion gives the identity. */
    public DQuaternion getNormalized() {
        double len = Math.sqrt(x * x + y * y + z * z + w * w);
        if (len < 1e-12) return identity;
        return new DQuaternion(x / len, y / len, z / len, w / len);
    }

    /** Rotates a vector by this (unit) quaternion. */
    public Vec3 rotate(Vec3 v) {
        // v' = v + 2w (q x v) + 2 q x (q x v), with q the vector part.
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return new Vec3(
                v.x + w * tx + (y * tz - z * ty),
                v.y + w * ty + (z * tx - x * tz),
                v.z + w * tz + (x * ty - y * tx));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DQuaternion q && q.x == x && q.y == y && q.z == z && q.w == w;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so values that compare equal also hash alike.
        return Double.hashCode(x + 0.0) * 31 * 31 * 31 + Double.hashCode(y + 0.0) * 31 * 31
                + Double.hashCode(z + 0.0) * 31 + Double.hashCode(w + 0.0);
    }

    @Override
    public String toString() {
        return "DQuaternion(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
