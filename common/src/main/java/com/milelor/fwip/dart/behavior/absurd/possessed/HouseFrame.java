package com.milelor.fwip.dart.behavior.absurd.possessed;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The house's local grid frame: building-local to world, plus the conversions
 * between world and grid space.
 *
 * While the frame reads axis-aligned its grid mapping is THE IDENTITY
 * (gridX(x,z)==x). gridBounds() and worldBounds() are then the same box and
 * every conversion here is an exact passthrough. A house resting within
 * 1e-5 rad of 0/90/180/270 reads axis-aligned, so it runs the same
 * fixed-axis arithmetic as every cardinal house.
 */
public final class HouseFrame {
    public final double px, py, pz;
    public final double baseY;      // py + the live lift: where the box rests
    public final float yaw;         // heading, degrees
    public final int rot;           // nearest quarter turn, 0..3
    public final double drift;      // wrapped (yaw - 90*rot) [rad]
    public final boolean drifted;   // drift measurably nonzero (see class doc)
    private final double cos, sin;  // drift rotation terms
    public final int rsx, rsz, sy;  // the laid XZ footprint and the height

    public HouseFrame(double px, double py, double pz, double lift,
                      float yaw, int rot, BuildingShape shape) {
        this.px = px;
        this.py = py;
        this.pz = pz;
        this.baseY = py + lift;
        this.yaw = yaw;
        this.rot = rot & 3;
        this.drift = Math.toRadians(Mth.wrapDegrees(yaw - 90.0 * this.rot));
        this.drifted = Math.abs(drift) > 1.0e-5;
        this.cos = drifted ? Math.cos(drift) : 1.0;
        this.sin = drifted ? Math.sin(drift) : 0.0;
        this.rsx = shape.rsx(this.rot);
        this.rsz = shape.rsz(this.rot);
        this.sy = shape.sy();
    }

    /** World corner the grid seats on. */
    public Vec3 gridOrigin() {
        return new Vec3(px - rsx / 2.0, baseY, pz - rsz / 2.0);
    }

    /** The laid grid box rebuilt on the pivot. World AABB iff !drifted. */
    public AABB gridBounds() {
        return new AABB(px - rsx / 2.0, baseY, pz - rsz / 2.0,
                px + rsx / 2.0, baseY + sy, pz + rsz / 2.0);
    }

    /** Tight world bounds of the rotated box; == gridBounds() when axis-aligned. */
    public AABB worldBounds() {
        if (!drifted) return gridBounds();
        double ac = Math.abs(cos), as = Math.abs(sin);
        double hx = (ac * rsx + as * rsz) / 2.0;
        double hz = (as * rsx + ac * rsz) / 2.0;
        return new AABB(px - hx, baseY, pz - hz, px + hx, baseY + sy, pz + hz);
    }

    /** World to grid, rotating about the pivot. Identity when axis-aligned. */
    public double gridX(double x, double z) {
        return drifted ? px + (x - px) * cos + (z - pz) * sin : x;
    }

    public double gridZ(double x, double z) {
        return drifted ? pz - (x - px) * sin + (z - pz) * cos : z;
    }

    /** Grid to world, the exact inverse. Identity when axis-aligned. */
    public double worldX(double gx, double gz) {
        return drifted ? px + (gx - px) * cos - (gz - pz) * sin : gx;
    }

    public double worldZ(double gx, double gz) {
        return drifted ? pz + (gx - px) * sin + (gz - pz) * cos : gz;
    }

    public Vec3 toGrid(Vec3 w) {
        return drifted ? new Vec3(gridX(w.x, w.z), w.y, gridZ(w.x, w.z)) : w;
    }

    public Vec3 toWorld(Vec3 g) {
        return drifted ? new Vec3(worldX(g.x, g.z), g.y, worldZ(g.x, g.z)) : g;
    }

    /** dirToGrid inverts dirToWorld. Directions don't translate. */
    public Vec3 dirToGrid(Vec3 v) {
        return drifted ? new Vec3(v.x * cos + v.z * sin, v.y, -v.x * sin + v.z * cos) : v;
    }

    public Vec3 dirToWorld(Vec3 v) {
        return drifted ? new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos) : v;
    }

    /** A world box moved into grid space by its center; size unchanged. Identity when axis-aligned. */
    public AABB boxToGrid(AABB w) {
        if (!drifted) return w;
        double cx = (w.minX + w.maxX) / 2.0, cz = (w.minZ + w.maxZ) / 2.0;
        double gx = gridX(cx, cz), gz = gridZ(cx, cz);
        return new AABB(w.minX - cx + gx, w.minY, w.minZ - cz + gz,
                w.maxX - cx + gx, w.maxY, w.maxZ - cz + gz);
    }

    // Carrying points between two frames with different live yaw.

    /** {@code p} moved from {@code from} to {@code to}: rotated about the pivot by the heading difference, Y shifted by the base change. */
    public static Vec3 carry(HouseFrame from, HouseFrame to, Vec3 p) {
        double dYaw = Math.toRadians(Mth.wrapDegrees(to.yaw - from.yaw));
        double rx = p.x - from.px, rz = p.z - from.pz;
        double c = Math.cos(dYaw), s = Math.sin(dYaw);
        return new Vec3(to.px + rx * c - rz * s, p.y + (to.baseY - from.baseY),
                to.pz + rx * s + rz * c);
    }

    /** Heading difference applied by {@link #carry}. */
    public static float turn(HouseFrame from, HouseFrame to) {
        return Mth.wrapDegrees(to.yaw - from.yaw);
    }

    // LOCAL SPACE: points stored in building-local space (footprint corner at
    // the origin) resolve against the given facing, independent of any drift.

    public static Vec3 localToWorld(BuildingShape s, double feetX, double baseY, double feetZ,
                                    float yaw, double lx, double ly, double lz) {
        double a = Math.toRadians(yaw);
        double c = Math.cos(a), sn = Math.sin(a);
        // Exact terms at the four cardinal yaws: cos(toRadians(90)) is not
        // exactly 0, so a raw sincos rotation lands slightly off there.
        // Off-axis keeps the sincos values.
        float w = Mth.wrapDegrees(yaw);
        if (w == 0f) { c = 1; sn = 0; }
        else if (w == 90f) { c = 0; sn = 1; }
        else if (w == -90f) { c = 0; sn = -1; }
        else if (w == 180f || w == -180f) { c = -1; sn = 0; }
        double cx = lx - s.sx() / 2.0, cz = lz - s.sz() / 2.0;
        return new Vec3(feetX + cx * c - cz * sn, baseY + ly, feetZ + cx * sn + cz * c);
    }

    /** A direction (no translation, no baseY) through the heading rotation. */
    public static Vec3 localDirToWorld(float yaw, double dx, double dy, double dz) {
        double a = Math.toRadians(yaw);
        double c = Math.cos(a), sn = Math.sin(a);
        return new Vec3(dx * c - dz * sn, dy, dx * sn + dz * c);
    }

    public static Vec3 worldToLocal(BuildingShape s, double feetX, double baseY, double feetZ,
                                    float yaw, Vec3 w) {
        double a = Math.toRadians(-yaw);
        double c = Math.cos(a), sn = Math.sin(a);
        double rx = w.x - feetX, rz = w.z - feetZ;
        return new Vec3(rx * c - rz * sn + s.sx() / 2.0, w.y - baseY,
                rx * sn + rz * c + s.sz() / 2.0);
    }
}
