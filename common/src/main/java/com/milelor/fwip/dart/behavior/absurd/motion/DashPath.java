package com.milelor.fwip.dart.behavior.absurd.motion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plans where the dashing entity stands before a door, where it dives, and the
 * way it walks there. Grounded walkers get a breadth-first path over the cells
 * an entity of their height can stand in, bounded in cells, height and range,
 * and thinned to the corners a straight walk cannot cut; fliers and failed
 * searches head straight for the goal.
 */
final class DashPath {
  private DashPath() {}

  /** Where the dash ends: {@code stand} is the last point of {@code path}. */
  record Plan(
      Vec3 stand, Vec3 dive, float faceYaw, boolean backpedal, boolean stomp, List<Vec3> path) {}

  /**
   * Caps the cells polled per search, so a wide open area cannot stall the server tick.
   */
  private static final int MAX_CELLS = 6000;

  static Plan plan(ServerLevel level, LivingEntity target, DoorFrame f, double range) {
    double hw = target.getBbWidth() * 0.5;
    // The body height in whole cells, clamped to 1..2. A height of 1.8 gives 2, 0.6 gives 1, and
    // 3.0 still gives 2.
    int height = Math.max(1, Math.min(2, (int) Math.ceil(target.getBbHeight())));
    if (!f.kind().trapdoor()) {
      // an upright door: stand in front of it, offset sideways when that fits;
      // the dive point lies behind the plane
      Vec3 inward = f.normal().scale(-1.0);
      float face = yawOf(inward);
      Vec3 out = f.normal().scale(hw + 0.35);
      // First try 0.35 to the door's right; if the hitbox does not fit there, stand centred.
      Vec3 stand = f.bottom().add(out).add(f.right().scale(0.35));
      if (!fits(level, target, stand)) {
        stand = f.bottom().add(out);
      }
      // The dive point is 0.45 behind the door plane, so the dive crosses it.
      Vec3 dive = f.bottom().subtract(f.normal().scale(0.45));
      return new Plan(stand, dive, face, false, false, way(level, target, stand, height, range));
    }
    Vec3 c = f.center();
    Vec3 u = f.up();
    Vec3 r = f.right();
    // Half a hatch, plus half the body, plus a 0.12 margin. A width of 0.6 gives 0.92.
    double off = 0.5 + hw + 0.12;
    Vec3 back = c.subtract(u.scale(off));
    if (standable(level, target, back)) {
      // Trapdoor plans skip the path search; the stand point is the only waypoint.
      return new Plan(back, c, yawOf(u), true, false, List.of(back));
    }
    // Tries the left side, then the right, and faces back toward the hatch centre.
    for (int side = -1; side <= 1; side += 2) {
      Vec3 s = c.add(r.scale(side * off));
      if (standable(level, target, s)) {
        return new Plan(s, c, yawOf(r.scale(-side)), false, false, List.of(s));
      }
    }
    // nowhere to stand beside the trapdoor: stomp where it stands
    Vec3 here = target.position();
    // The stomp plan always stands at the target's current position.
    return new Plan(here, c, yawOf(u), false, true, List.of(here));
  }

  static float yawOf(Vec3 d) {
    // The factor is about 180/π. A direction of (0, 0, 1) gives yaw 0, and (-1, 0, 0) gives 90.
    return (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
  }

  static boolean flies(LivingEntity e) {
    // Swimmers and gravity-free entities are steered straight, the same as fliers.
    if (e.isInWater() || e.isNoGravity()) {
      return true;
    }
    if (!(e instanceof Mob m)) {
      return false;
    }
    // the made-to-fly families, and anything on a flying navigator
    return m instanceof Ghast
        || m instanceof HappyGhast
        || m instanceof Bat
        || m instanceof Phantom
        || m instanceof Vex
        || m instanceof Blaze
        || m.getNavigation() instanceof FlyingPathNavigation;
  }

  /** The whole hitbox fits at {@code feet} right now. */
  static boolean fits(ServerLevel level, LivingEntity e, Vec3 feet) {
    AABB box = e.getDimensions(e.getPose()).makeBoundingBox(feet);
    // The tiny deflate stops a box that only touches a surface from counting as a collision.
    return level.noCollision(e, box.deflate(0.001));
  }

  private static boolean standable(ServerLevel level, LivingEntity e, Vec3 feet) {
    if (!fits(level, e, feet)) {
      return false;
    }
    if (flies(e)) {
      return true;
    }
    // Probes just under the feet for a block with collision. An unloaded block below counts as not
    // standable.
    BlockPos below = BlockPos.containing(feet.x, feet.y - 0.05, feet.z);
    return level.isLoaded(below) && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
  }

  /**
   * The steering points from {@code e} to {@code goal}, through the cells an
   * entity of its height can stand in, with steps of at most one block up or
   * down. Fliers, and walkers for whom no path is found, get the goal alone.
   */
  private static List<Vec3> way(
      ServerLevel level, LivingEntity e, Vec3 goal, int height, double range) {
    if (flies(e)) {
      return List.of(goal);
    }
    BlockPos from = start(level, e.blockPosition(), height);
    // The 0.01 lift keeps a goal lying exactly on a block top in the cell above that block.
    BlockPos to = BlockPos.containing(goal.x, goal.y + 0.01, goal.z);
    if (from == null || from.equals(to)) {
      return List.of(goal);
    }
    // BFS over cells reachable from the start, bounded
    Map<BlockPos, BlockPos> parent = new HashMap<>();
    ArrayDeque<BlockPos> open = new ArrayDeque<>();
    open.add(from);
    // The start is its own parent; this marks it visited and stops the walk back.
    parent.put(from, from);
    Vec3 origin = Vec3.atBottomCenterOf(from);
    boolean found = false;
    int visited = 0;
    // Counts polled cells. When the cap is hit, found stays false and the goal alone is returned.
    while (!open.isEmpty() && visited++ < MAX_CELLS) {
      BlockPos c = open.poll();
      if (c.equals(to)) {
        found = true;
        break;
      }
      for (Direction dir : Direction.Plane.HORIZONTAL) {
        for (int dy = -1; dy <= 1; dy++) {
          BlockPos n = c.relative(dir).above(dy);
          if (parent.containsKey(n)
              || Math.abs(n.getY() - from.getY()) > 4
              || Vec3.atBottomCenterOf(n).distanceTo(origin) > range + 2.5) {
            continue;
          }
          // up needs head room at the start, down at the end of the step
          if (dy > 0 && !DoorPlaces.free(level, c.above(height))) {
            continue;
          }
          if (dy < 0 && !DoorPlaces.free(level, n.above(height))) {
            continue;
          }
          if (!DoorPlaces.canStand(level, n, height)) {
            continue;
          }
          parent.put(n, c);
          open.add(n);
        }
      }
    }
    if (!found) {
      return List.of(goal);
    }
    // walk the tree back, then drop every point the straight line can cut
    List<BlockPos> cells = new ArrayList<>();
    BlockPos p = to;
    while (true) {
      // Prepending builds the list in start-to-goal order.
      cells.add(0, p);
      if (p.equals(from)) {
        break;
      }
      p = parent.get(p);
    }
    List<Vec3> out = new ArrayList<>();
    double hw = e.getBbWidth() * 0.5;
    // From each cell, jump to the farthest later cell reachable in a straight walk. When none is,
    // j stops at i + 1.
    for (int i = 0; i < cells.size() - 1; ) {
      // the next cell is always accepted, so the search always advances
      int j = cells.size() - 1;
      while (j > i + 1 && !straight(level, cells.get(i), cells.get(j), height, hw)) {
        j--;
      }
      // The final cell is never added; the exact goal replaces it below.
      if (j < cells.size() - 1) {
        out.add(Vec3.atBottomCenterOf(cells.get(j)));
      }
      i = j;
    }
    out.add(goal);
    return List.copyOf(out);
  }

  /** The standable cell at or up to two below {@code from}, else the one above, else null. */
  private static BlockPos start(ServerLevel level, BlockPos from, int height) {
    // Tries dy 0, -1 and -2 before the cell above, so a target standing on a slab or in a hole
    // still finds its floor.
    for (int dy = 0; dy >= -2; dy--) {
      BlockPos p = from.above(dy);
      if (DoorPlaces.canStand(level, p, height)) {
        return p;
      }
    }
    return DoorPlaces.canStand(level, from.above(), height) ? from.above() : null;
  }

  /**
   * A straight walk between two cells: same block level, and every cell under
   * the body's width along the line is standable.
   */
  private static boolean straight(ServerLevel level, BlockPos a, BlockPos b, int height, double hw) {
    // A level change always keeps its own waypoint, so steps are never cut diagonally.
    if (a.getY() != b.getY()) {
      return false;
    }
    Vec3 p = Vec3.atBottomCenterOf(a);
    Vec3 q = Vec3.atBottomCenterOf(b);
    Vec3 d = q.subtract(p);
    double len = d.horizontalDistance();
    if (len < 1.0e-6) {
      return true;
    }
    // Samples every 0.25 blocks along the line, at the centre and at both edges of the body
    // (half-width plus 0.05).
    Vec3 side = new Vec3(-d.z / len, 0.0, d.x / len).scale(hw + 0.05);
    int steps = Math.max(1, (int) Math.ceil(len / 0.25));
    for (int s = 0; s <= steps; s++) {
      Vec3 m = p.add(d.scale((double) s / steps));
      for (int k = -1; k <= 1; k++) {
        Vec3 at = m.add(side.scale(k));
        BlockPos below = BlockPos.containing(at.x, a.getY() + 0.01, at.z);
        if (!DoorPlaces.canStand(level, below, height)) {
          return false;
        }
      }
    }
    return true;
  }
}
