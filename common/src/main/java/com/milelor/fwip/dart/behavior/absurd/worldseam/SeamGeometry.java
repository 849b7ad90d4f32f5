package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalShape;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// The cut in the world as a pure value: the two stopping points of the seam and its facing
/// normal. The frame, lenses and boxes of the seam all derive from these three.
public record SeamGeometry(Vec3 a, Vec3 b, Vec3 normal) {
    /// The distance between the two stopping points.
    public double length() {
        return a.distanceTo(b);
    }

    /// The unit direction of the seam, `a` toward `b`.
    public Vec3 seamDir() {
        Vec3 d = b.subtract(a);
        double l = d.length();
        // A seam shorter than 1.0E-6 falls back to +x so every derived direction stays defined.
        return l < 1.0E-6 ? new Vec3(1, 0, 0) : d.scale(1 / l);
    }

    public Vec3 acrossDir() {
        return normal.cross(seamDir()).normalize();
    }

    public Vec3 stopA() {
        return a;
    }

    public Vec3 stopB() {
        return b;
    }

    public Vec3 center() {
        return a.add(b).scale(0.5);
    }

    /// The point `s` blocks from the first stopping point along the seam.
    public Vec3 seamPoint(double s) {
        return a.add(seamDir().scale(s));
    }

    /// The frame centred between the stops: half the length along the seam, half the width
    /// (at least 0.05) across.
    public PortalFrame frame(double width) {
        // A length of 4 with width 0.06 gives halfW 2 and halfH 0.05, which is the minimum.
        return PortalFrame.along(center(), seamDir(), normal, length() * 0.5, Math.max(0.05, width * 0.5));
    }

    /// The window lens through which a far side shows: local x is along-seam (−L/2..L/2), y is
    /// across, for `slider` blocks revealed from the first stop out of the full length.
    public PortalShape lens(double width, double slider) {
        double l = length();
        double s = Math.max(0, Math.min(l, slider));
        // A closed slider gives a zero-size ellipse at the first stop.
        if (s <= 0.001) return PortalShape.ellipse(-l * 0.5, -l * 0.5, 0, 0);
        // The half-width grows as sqrt(s/L). With L 4 and width 2, s = 1 gives 0.5, and the full s
        // = 4 gives 1.
        double half = width * 0.5 * Math.sqrt(s / l);
        return PortalShape.ellipse(-l * 0.5, -l * 0.5 + s, -half, +half);
    }

    /// The cut's fully opened lens.
    public PortalShape fullLens(double width) {
        double l = length();
        return PortalShape.ellipse(-l * 0.5, l * 0.5, -width * 0.5, width * 0.5);
    }

    /// Whether a point lies inside the cut: within the lens ellipse, and from `depth` behind the
    /// plane to `front` in front of it.
    public boolean inCut(Vec3 p, double width, double depth, double front) {
        Vec3 d = p.subtract(center());
        double z = d.dot(normal);
        if (z < -depth || z > front) return false;
        double x = d.dot(seamDir());
        double y = d.dot(acrossDir());
        double rx = length() * 0.5, ry = width * 0.5;
        // A zero-length or zero-width cut contains nothing, and no division by zero happens.
        // Unlike frame, this uses width with no 0.05 minimum.
        if (rx <= 1.0E-6 || ry <= 1.0E-6) return false;
        return x * x / (rx * rx) + y * y / (ry * ry) <= 1;
    }

    /// The world AABB around the whole cut: the frame from `depth` behind to `front` in front, as
    /// one axis-aligned box with no margin.
    public AABB cutBox(double width, double depth, double front) {
        PortalFrame f = frame(width);
        AABB box = null;
        for (int i = 0; i < 8; i++) {
            // Corner bits: bit 0 picks x, bit 1 picks y, bit 2 picks z, giving all 8 corners of
            // the slab.
            double x = (i & 1) == 0 ? -f.halfW() : f.halfW();
            double y = (i & 2) == 0 ? -f.halfH() : f.halfH();
            double z = (i & 4) == 0 ? -depth : front;
            Vec3 c = f.fromLocal(x, y, z);
            AABB one = new AABB(c, c);
            box = box == null ? one : box.minmax(one);
        }
        return box;
    }

    /// Where a point stands along the seam, measured from the first stopping point.
    public double alongOf(Vec3 p) {
        return p.subtract(a).dot(seamDir());
    }

    /// Signed distance from the seam's own plane: positive on the normal's side.
    public double depthOf(Vec3 p) {
        return p.subtract(center()).dot(normal);
    }

    /// The cut box from half a block behind to a block and a half in front, grown by half a block.
    public AABB bounds(double width) {
        // The slab is 2 blocks thick along the normal before the half-block grow on every side.
        return cutBox(width, 0.5, 1.5).inflate(0.5);
    }

    /// The block just behind a point, against the normal.
    public static BlockPos behind(Vec3 at, Vec3 normal) {
        // The 0.01 nudge makes a point lying exactly on a block face resolve to the block behind
        // it.
        return BlockPos.containing(at.subtract(normal.scale(0.01)));
    }
}
