package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.PortalShape;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entrance's plane: its kind, bottom-center, the direction it faces, and
 * its vertical (straight up for a standing door, along the face for a
 * trapdoor). The doorway, the window, the exit yaw and the zone all derive
 * from these four fields.
 */
public record DoorFrame(Kind kind, Vec3 bottom, Vec3 normal, Vec3 up) {
  public enum Kind {
    /** A door painted on a wall. */
    WALL,
    /** A free-standing door. */
    FREE,
    /** A trapdoor painted on the floor. */
    FLOOR,
    /** A trapdoor painted on the ceiling. */
    CEILING,
    /** An unpainted trapdoor facing down. */
    HATCH;

    public boolean trapdoor() {
      return this == FLOOR || this == CEILING || this == HATCH;
    }

    /** Whether the door is painted; painted doors are entered by touch, others by crossing. */
    public boolean painted() {
      return this == WALL || this == FLOOR || this == CEILING;
    }
  }

  public static final double DOOR_W = 1.0;
  public static final double DOOR_H = 2.0;
  /** The opening inside an upright door's frame. */
  public static final double DOORWAY_HALF_W = 0.3125;

  /**
   * The doorway runs from the bottom up to 1.8125 and is 0.625 wide, inside the 1 by 2 frame.
   */
  public static final double DOORWAY_H = 1.8125;
  public static final double HATCH_SIZE = 1.0;
  /**
   * A trapdoor's opening is 0.75 square, inside the 1-block hatch.
   */
  public static final double HATCH_HALF = 0.375;

  public static DoorFrame upright(Kind kind, Vec3 bottom, net.minecraft.core.Direction facing) {
    return new DoorFrame(
        kind,
        bottom,
        net.minecraft.world.phys.Vec3.atLowerCornerOf(facing.getUnitVec3i()),
        new Vec3(0, 1, 0));
  }

  public static DoorFrame floor(Vec3 center, net.minecraft.core.Direction up) {
    Vec3 u = Vec3.atLowerCornerOf(up.getUnitVec3i());
    // The bottom sits half a hatch below the centre along up, so center() returns the given
    // centre.
    return new DoorFrame(Kind.FLOOR, center.subtract(u.scale(0.5)), new Vec3(0, 1, 0), u);
  }

  /** A painting on the ceiling, or an unpainted trapdoor, both facing down. */
  public static DoorFrame downward(Vec3 center, net.minecraft.core.Direction up, boolean painted) {
    Vec3 u = Vec3.atLowerCornerOf(up.getUnitVec3i());
    return new DoorFrame(
        painted ? Kind.CEILING : Kind.HATCH, center.subtract(u.scale(0.5)), new Vec3(0, -1, 0), u);
  }

  public double width() {
    return kind.trapdoor() ? HATCH_SIZE : DOOR_W;
  }

  public double height() {
    return kind.trapdoor() ? HATCH_SIZE : DOOR_H;
  }

  public Vec3 right() {
    // Upright door facing south: up (0, 1, 0) × normal (0, 0, 1) gives right (1, 0, 0).
    return up.cross(this.normal);
  }

  public Vec3 center() {
    return bottom.add(up.scale(height() * 0.5));
  }

  public PortalLink.Entry entry() {
    return kind.painted() ? PortalLink.Entry.TOUCH : PortalLink.Entry.CROSS;
  }

  /** The opening's rect, inset from the frame. */
  public PortalFrame doorway() {
    if (kind.trapdoor()) {
      return new PortalFrame(center(), right(), up, normal, HATCH_HALF, HATCH_HALF);
    }
    return new PortalFrame(
        bottom.add(up.scale(DOOR_H * 0.5 * (DOORWAY_H / DOOR_H))),
        right(),
        up,
        normal,
        DOORWAY_HALF_W,
        DOOR_H * 0.5 * (DOORWAY_H / DOOR_H));
  }

  public PortalShape shape() {
    var f = doorway();
    return PortalShape.rect(-f.halfW(), f.halfW(), -f.halfH(), f.halfH());
  }

  /** The full slot of the door. */
  public PortalFrame window() {
    return new PortalFrame(center(), right(), up, normal, width() * 0.5, height() * 0.5);
  }

  public PortalShape windowShape() {
    var f = window();
    return PortalShape.rect(-f.halfW(), f.halfW(), -f.halfH(), f.halfH());
  }

  /** The horizontal direction it faces (for a trapdoor, the direction of its vertical). */
  public Direction facing() {
    Vec3 d = kind.trapdoor() ? up : normal;
    // Only the horizontal part counts, so a trapdoor reads as the way its vertical points.
    return net.minecraft.core.Direction.getApproximateNearest(d.x, 0, d.z);
  }

  /** The yaw to leave this door with. */
  public float exitYaw() {
    Vec3 d = kind.trapdoor() ? up : normal;
    // The same yaw formula as DashPath.yawOf.
    return (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
  }

  /**
   * A box one door wide and full height, reaching {@code front} in front of
   * the plane and {@code behind} behind it.
   */
  public AABB zone(double front, double behind) {
    Vec3 r = right().scale(width() * 0.5);
    // The box spans the door's width from behind the plane to in front of it, and its full height
    // along up.
    Vec3 a = bottom.subtract(r).subtract(normal.scale(behind));
    Vec3 b = bottom.add(r).add(up.scale(height())).add(normal.scale(front));
    return new AABB(a, b);
  }

  /** How far in front of the plane a point is (negative = past it). */
  public double depth(Vec3 p) {
    // Positive in front of the plane, zero on it.
    return p.subtract(bottom).dot(normal);
  }

  /**
   * Whether {@code other} can pair with this door: both upright with level
   * normals, or both trapdoors facing opposite ways vertically.
   */
  public boolean matches(DoorFrame other) {
    if (kind.trapdoor() != other.kind.trapdoor()) {
      return false;
    }
    if (!kind.trapdoor()) {
      // Upright pairs only need both normals nearly level; |y| < 0.1 allows for rounding.
      return Math.abs(normal.y) < 0.1 && Math.abs(other.normal.y) < 0.1;
    }
    // The product of the y parts is -1 only when one faces up and the other down. FLOOR pairs with
    // CEILING or HATCH, but two floors never pair.
    return normal.y * other.normal.y < -0.9;
  }
}
