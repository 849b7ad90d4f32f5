package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A rectangular plane (mouth, throat, exit, feet) with its own orthonormal basis and half
 * extents.
 */
public record BellyFrame(Vec3 center, Vec3 right, Vec3 up, Vec3 normal,
                         double halfW, double halfH) {
    /** Frame for an upright feature (mouth/exit) whose plane faces horizontally. */
    public static BellyFrame vertical(Vec3 center, Vec3 horizontalNormal,
                                      double halfW, double halfH) {
        // Only the horizontal part counts; a zero or vertical normal falls back to +Z so the basis
        // stays defined.
        Vec3 n = new Vec3(horizontalNormal.x, 0, horizontalNormal.z);
        if (n.lengthSqr() < 1.0E-8) n = new Vec3(0, 0, 1);
        n = n.normalize();
        Vec3 up = new Vec3(0, 1, 0);
        // With n = +Z this gives right = +X.
        Vec3 right = up.cross(n).normalize();
        return new BellyFrame(center, right, up, n, halfW, halfH);
    }

    public static BellyFrame vertical(Vec3 center, Direction facing,
                                      double halfW, double halfH) {
        // Only the X and Z steps are used, so UP and DOWN fall back to +Z.
        return vertical(center, new Vec3(facing.getStepX(), 0, facing.getStepZ()), halfW, halfH);
    }

    /** Frame whose normal points along the given yaw and pitch. */
    public static BellyFrame facing(Vec3 center, float yaw, float pitch,
                                    double halfW, double halfH) {
        Vec3 n = Vec3.directionFromRotation(pitch, yaw);
        // Tipping pitch up 90 degrees gives the frame's up: at pitch 0 that is (0, 1, 0).
        Vec3 up = Vec3.directionFromRotation(pitch - 90.0F, yaw);
        Vec3 right = up.cross(n).normalize();
        return new BellyFrame(center, right, up, n, halfW, halfH);
    }

    /** A world point in local (right, up, normal) coordinates. */
    public Vec3 toLocal(Vec3 p) {
        Vec3 d = p.subtract(center);
        // Dot products give coordinates only while right, up and normal are orthonormal; frames
        // from read() are not renormalized.
        return new Vec3(d.dot(right), d.dot(up), d.dot(normal));
    }

    /** Offset vectors rotate with the frame: no translation. */
    public Vec3 toLocalDir(Vec3 v) {
        return new Vec3(v.dot(right), v.dot(up), v.dot(normal));
    }

    public Vec3 fromLocal(double x, double y, double z) {
        return center.add(right.scale(x)).add(up.scale(y)).add(normal.scale(z));
    }

    public Vec3 fromLocalDir(double x, double y, double z) {
        return right.scale(x).add(up.scale(y)).add(normal.scale(z));
    }

    /** Map a point crossing from this frame to another; the crossing mirrors front/back. */
    public Vec3 mapPoint(Vec3 p, BellyFrame to) {
        Vec3 l = toLocal(p);
        // Negating both right and normal is a half-turn about up, so handedness is kept: a point
        // 0.2 along right and 0.5 in front lands at -0.2 and -0.5 on the destination's axes.
        return to.fromLocal(-l.x, l.y, -l.z);
    }

    public Vec3 mapDir(Vec3 v, BellyFrame to) {
        Vec3 l = toLocalDir(v);
        return to.fromLocalDir(-l.x, l.y, -l.z);
    }

    /**
     * Yaw change for a rider crossing frames: entering, they move along {@code -normal}; rotate
     * that onto the destination's normal and take the delta.
     */
    public float yawDelta(BellyFrame to) {
        // Example: source normal +Z (entering moves along -Z, yaw 180) and destination normal +X
        // (yaw -90) give wrapDegrees(-270) = 90.
        return net.minecraft.util.Mth.wrapDegrees(
                yawOf(to.normal) - yawOf(normal.scale(-1)));
    }

    public static float yawOf(Vec3 dir) {
        // The constant is degrees per radian, giving yaw 0 for +Z and 90 for -X.
        return (float) (net.minecraft.util.Mth.atan2(-dir.x, dir.z) * net.minecraft.util.Mth.RAD_TO_DEG);
    }

    /** Signed distance along this frame's normal. */
    public double depth(Vec3 p) {
        // Positive in front of the plane, negative behind.
        return p.subtract(center).dot(normal);
    }

    /**
     * True when the box lies within {@code slab} of the plane and overlaps the rectangle, or
     * the oval inside it when {@code oval} is set.
     */
    public boolean touches(AABB box, double slab, boolean oval) {
        // Project all eight corners into local space and take their extents.
        double minD = Double.MAX_VALUE;
        double maxD = -Double.MAX_VALUE;
        double minU = Double.MAX_VALUE;
        double maxU = -Double.MAX_VALUE;
        double minV = Double.MAX_VALUE;
        double maxV = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            Vec3 c = new Vec3((i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ);
            Vec3 l = toLocal(c);
            minD = Math.min(minD, l.z);
            maxD = Math.max(maxD, l.z);
            minU = Math.min(minU, l.x);
            maxU = Math.max(maxU, l.x);
            minV = Math.min(minV, l.y);
            maxV = Math.max(maxV, l.y);
        }
        if (minD > slab || maxD < -slab) {
            return false;
        }
        // The extents come from projected corners, so for a tilted frame this overlap test can
        // pass for a box that only nears the rectangle.
        if (maxU < -halfW || minU > halfW || maxV < -halfH || minV > halfH) {
            return false;
        }
        if (!oval) {
            return true;
        }
        // Test the box's point nearest the center against the ellipse.
        double cu = net.minecraft.util.Mth.clamp(0, minU, maxU);
        double cv = net.minecraft.util.Mth.clamp(0, minV, maxV);
        return cu * cu / (halfW * halfW) + cv * cv / (halfH * halfH) <= 1.0;
    }

    /** World-space bounds of the rectangle, grown by {@code grow}. */
    public AABB bounds(double grow) {
        // All four corners are needed because on a tilted frame any of them can be an extreme.
        Vec3 a = fromLocal(-halfW, -halfH, 0);
        Vec3 b = fromLocal(+halfW, -halfH, 0);
        Vec3 c = fromLocal(-halfW, +halfH, 0);
        Vec3 d = fromLocal(+halfW, +halfH, 0);
        return new AABB(
                Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)),
                Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)),
                Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)),
                Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)),
                Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z))
        ).inflate(grow);
    }

    /**
     * Field order here must match read().
     */
    public void write(FriendlyByteBuf buf) {
        writeVec(buf, center);
        writeVec(buf, right);
        writeVec(buf, up);
        writeVec(buf, normal);
        // Halves are sent as floats and clamped on read.
        buf.writeFloat((float) halfW);
        buf.writeFloat((float) halfH);
    }

    public static BellyFrame read(FriendlyByteBuf buf) {
        Vec3 c = readVec(buf);
        Vec3 r = readVec(buf);
        Vec3 u = readVec(buf);
        Vec3 n = readVec(buf);
        // The clamp keeps the halves above zero, since touches divides by their squares.
        float w = buf.readFloat();
        float h = buf.readFloat();
        double hw = net.minecraft.util.Mth.clamp(Float.isNaN(w) ? 0.01F : w, 0.01F, 16.0F);
        double hh = net.minecraft.util.Mth.clamp(Float.isNaN(h) ? 0.01F : h, 0.01F, 16.0F);
        return new BellyFrame(c, r, u, n, hw, hh);
    }

    // Peer-sent values: anything non-finite in the basis would turn every toLocal
    // projection it touches into NaN.
    static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    /**
     * A non-finite vector becomes zero, so its local coordinate reads 0 instead of spreading NaN.
     */
    static Vec3 readVec(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return java.lang.Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                ? new Vec3(x, y, z)
                : Vec3.ZERO;
    }
}
