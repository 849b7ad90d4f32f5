package com.milelor.fwip.dart.behavior.absurd.stagefright;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The three stage attacks and the geometry used to decide who they hit:
 * <ul>
 *   <li><b>CHARGE</b></li>
 *   <li><b>SLAM</b></li>
 *   <li><b>SPIN</b></li>
 * </ul>
 *
 * <p>The attack shapes are pure geometry: a line ({@link #onLine}), a circle ({@link #inCircle}) and a ring
 * ({@link #inRing}), each with a vertical band below/above the origin.
 */
public final class StageAttack {

    private StageAttack() {
    }

    /** Numeric ids: 1 = charge, 2 = slam, 3 = spin. */
    public enum Kind {
        CHARGE(1),
        SLAM(2),
        SPIN(3);

        public final int id;

        Kind(int id) {
            this.id = id;
        }

        /** Lower-case token used by commands and lang keys — not the enum name. */
        public String key() {
            // CHARGE becomes "charge"; byName matches only this form, so "CHARGE" returns null.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Returns null for any id outside 1 to 3.
         */
        public static @Nullable Kind byId(int id) {
            for (Kind k : values()) {
                if (k.id == id) {
                    return k;
                }
            }
            return null;
        }

        public static @Nullable Kind byName(String name) {
            for (Kind k : values()) {
                if (k.key().equals(name)) {
                    return k;
                }
            }
            return null;
        }
    }

    /** Unit vector for a horizontal facing (Minecraft convention: yaw 0 faces +Z). */
    public static Vec3 direction(float yawDeg) {
        float radians = yawDeg * Mth.DEG_TO_RAD;
        // Yaw 90 gives (-1, 0, 0), facing -X.
        return new Vec3(-Mth.sin(radians), 0, Mth.cos(radians));
    }

    /** The yaw that faces along the horizontal offset {@code (dx, dz)}. */
    public static float yaw(double dx, double dz) {
        // Inverse of direction(): (dx 0, dz 1) gives 0 and (dx -1, dz 0) gives 90. Results fall in
        // (-270, 90], not normalised.
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F;
    }

    /**
     * Whether the box lies within the attack's rectangle: {@code length} ahead of {@code origin} along
     * {@code dir}, {@code width}/2 either side, {@code below}/{@code above} of the origin's feet.
     * Half the box's larger horizontal extent is added as tolerance on every side.
     */
    public static boolean onLine(AABB box, Vec3 origin, Vec3 dir, double length, double width, double below, double above) {
        // The vertical test is overlap: any part of the box inside the band counts.
        if (box.maxY < origin.y - below || box.minY > origin.y + above) {
            return false;
        }
        double cx = (box.minX + box.maxX) * 0.5 - origin.x;
        double cz = (box.minZ + box.maxZ) * 0.5 - origin.z;
        double reach = Math.max(box.maxX - box.minX, box.maxZ - box.minZ) * 0.5; // generous: boxes clip sides

        // Expects dir to be a horizontal unit vector as from direction(); a longer vector scales
        // along and across and skews the range.
        double along = cx * dir.x + cz * dir.z; // toward the attack
        double across = -cx * dir.z + cz * dir.x; // to the side
        // A box 0.6 wide has reach 0.3, so with width 2 it is hit up to 1.3 to either side and
        // from 0.3 behind the origin.
        return along >= -reach && along <= length + reach && Math.abs(across) <= width * 0.5 + reach;
    }

    /** Whether the box reaches within {@code radius} of {@code centre} horizontally. */
    public static boolean inCircle(AABB box, Vec3 centre, double radius, double below, double above) {
        if (box.maxY < centre.y - below || box.minY > centre.y + above) {
            return false;
        }
        // Treats the box as a circle of radius halfWidth, so a hit needs only its near edge within
        // radius.
        return horizontalDistance(box, centre) - halfWidth(box) <= radius;
    }

    /** Whether the box overlaps the ring between {@code inner} and {@code outer} around {@code centre}. */
    public static boolean inRing(AABB box, Vec3 centre, double inner, double outer, double below, double above) {
        if (box.maxY < centre.y - below || box.minY > centre.y + above) {
            return false;
        }
        double d = horizontalDistance(box, centre);
        double hw = halfWidth(box);
        // Hit when the box's near edge is inside outer and its far edge beyond inner: d 3, hw 0.5,
        // inner 3.2 gives 3.5 ≥ 3.2, a hit.
        return d + hw >= inner && d - hw <= outer;
    }

    private static double horizontalDistance(AABB box, Vec3 centre) {
        double dx = (box.minX + box.maxX) * 0.5 - centre.x;
        double dz = (box.minZ + box.maxZ) * 0.5 - centre.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double halfWidth(AABB box) {
        return Math.max(box.maxX - box.minX, box.maxZ - box.minZ) * 0.5;
    }
}
