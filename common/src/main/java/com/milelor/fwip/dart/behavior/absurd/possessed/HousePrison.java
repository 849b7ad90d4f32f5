package com.milelor.fwip.dart.behavior.absurd.possessed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Hangable slots derived from a building's geometry.
 *
 * A slot is an interior tile with free room for the mob's body, a floor or the ground
 * below it, a roof over it and walls in every horizontal direction, which is not the
 * door, the door's approach, the helm's stand or the wheel. Slots farther than
 * {@code REACH} from the helm are ignored. When no interior slot exists, slots on top
 * of the roof are offered instead.
 */
public final class HousePrison {

    private HousePrison() {}

    /** How far the feet of an interior slot sit above its floor tile. */
    public static final double HANG = 0.2;

    /** One hang point: where the mob's feet are, what it hangs from, and the room around it. */
    public record Slot(
            /** Feet of the occupant. */
            Vec3 feet,
            /** Anchor points, the ceiling first when there is one. */
            List<Vec3> anchors,
            double width,
            double height,
            /** True when the slot sits on the roof rather than under a floor. */
            boolean onRoof) {}

    /** Slots farther than this from the helm are skipped. */
    static final double REACH = 24.0D;
    /** How many cells {@link #inside} scans in each direction looking for a wall. */
    static final int WALL_SCAN = 32;

    /** Hangable slots of the house, in ranking order. */
    public static List<Slot> slots(
            BuildingShape shape,
            HelmSpot helm,
            Direction mouthSide,
            int doorCell,
            Vec3 mouthPoint
    ) {
        List<Slot> out = new ArrayList<>();
        if (shape.isEmpty()) {
            return out;
        }
        // A vertical mouth side would send the approach tile up or down, so north stands in to
        // keep the approach horizontal.
        Direction facing = mouthSide.getAxis().isHorizontal() ? mouthSide : Direction.NORTH;
        // An out-of-range or negative door cell falls back to the mouth point, half a block inward
        // and 0.9 below, clamped at zero. For example, mouth (3.5, 1.9, 0.2) facing north gives
        // door (3, 1, 0).
        BlockPos door = doorCell >= 0 && doorCell < shape.size()
                ? shape.cell(doorCell).local()
                : BlockPos.containing(
                        mouthPoint.x - facing.getStepX() * 0.5,
                        Math.max(0.0D, Math.floor(mouthPoint.y - 0.9D)),
                        mouthPoint.z - facing.getStepZ() * 0.5);
        BlockPos approach = door.relative(facing.getOpposite());
        BlockPos stand = helm == null ? null : helm.stand;
        BlockPos wheel = helm == null ? null : helm.wheelCell();
        // Without a helm, distances are measured from the footprint centre. Only x and z are used.
        Vec3 helmAt = helm == null
                ? new Vec3(shape.sx() / 2.0D, 0.0D, shape.sz() / 2.0D)
                : helm.localFeet();

        // Candidate feet tiles: above every shape cell, plus the ground floor.
        List<BlockPos> cand = new ArrayList<>();
        List<Double> score = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        List<BlockPos> tries = new ArrayList<>();
        for (int i = 0; i < shape.size(); i++) {
            BlockPos p = shape.cell(i).local().above();
            // Packed positions dedupe tiles shared by several cells. Tiles at or above the shape's
            // height are dropped.
            if (p.getY() < shape.sy() && seen.add(p.asLong())) {
                tries.add(p);
            }
        }
        for (int x = 0; x < shape.sx(); x++) {
            for (int z = 0; z < shape.sz(); z++) {
                BlockPos p = new BlockPos(x, shape.minBaseY(), z);
                if (seen.add(p.asLong())) {
                    tries.add(p);
                }
            }
        }
        for (BlockPos p : tries) {
            double dx = p.getX() + 0.5D - helmAt.x;
            double dz = p.getZ() + 0.5D - helmAt.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Distance is horizontal only. The tile and the one above must both be free to hold
            // the body.
            if (d > REACH || !HelmSpot.free(shape, p) || !HelmSpot.free(shape, p.above())) {
                continue;
            }
            if (!floorOrGround(shape, p) || !inside(shape, p)) {
                continue;
            }
            // A spacing of zero excludes the same column within one block up or down. Stand and
            // wheel are only checked when a helm exists.
            if (near(p, door, 0) || near(p, approach, 0)
                    || stand != null && (near(p, stand, 0) || near(p, wheel, 0))) {
                continue;
            }
            int walls = 0;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // A wall at foot or head height counts.
                boolean wall = shape.at(p.relative(dir)) >= 0 || shape.at(p.relative(dir).above()) >= 0;
                if (wall) {
                    walls++;
                }
            }
            cand.add(p);
            // Lowest score first: more neighbouring walls rank a tile earlier.
            score.add(-walls * 2.0D - d * 0.3D + p.getY() * 0.5D);
        }

        Integer[] order = new Integer[cand.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Ties break on the packed position, so equal scores always come out in the same order.
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(score.get(a), score.get(b));
            return c != 0 ? c : Long.compare(cand.get(a).asLong(), cand.get(b).asLong());
        });
        List<BlockPos> chosen = new ArrayList<>();
        for (int idx : order) {
            BlockPos p = cand.get(idx);
            boolean clash = false;
            // Keep chosen slots from touching each other.
            for (BlockPos q : chosen) {
                // Any two chosen tiles differ by at least two on some axis.
                if (Math.abs(q.getY() - p.getY()) <= 1
                        && Math.abs(q.getX() - p.getX()) <= 1
                        && Math.abs(q.getZ() - p.getZ()) <= 1) {
                    clash = true;
                    break;
                }
            }
            if (clash) {
                continue;
            }
            chosen.add(p);
            out.add(slotAt(shape, p));
            // Interior slots are capped at 64.
            if (out.size() >= 64) {
                break;
            }
        }

        // No interior slot: fall back to the roof.
        if (out.isEmpty()) {
            roofSlots(shape, stand, wheel, out);
        }
        return out;
    }

    private static boolean near(BlockPos a, BlockPos b, int d) {
        return Math.abs(a.getX() - b.getX()) <= d && Math.abs(a.getZ() - b.getZ()) <= d
                && Math.abs(a.getY() - b.getY()) <= 1;
    }

    private static boolean floorOrGround(BuildingShape shape, BlockPos p) {
        // Tiles at or below the lowest base count as standing on the ground.
        return p.getY() <= shape.minBaseY() || shape.at(p.below()) >= 0;
    }

    /** Interior: a roof over the cell, and a wall found in every horizontal direction. */
    private static boolean inside(BuildingShape shape, BlockPos p) {
        // A roof must be solid above the head cell. A top at exactly y + 1 would be the head cell
        // itself.
        if (shape.topY(p.getX(), p.getZ()) <= p.getY() + 1) {
            return false;
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            boolean wall = false;
            BlockPos q = p;
            // Running off the footprint ends the scan without a wall, so edge tiles are never
            // interior.
            for (int k = 0; k < Math.min(WALL_SCAN, Math.max(shape.sx(), shape.sz())) && !wall;
                    k++) {
                q = q.relative(d);
                if (q.getX() < 0 || q.getZ() < 0 || q.getX() >= shape.sx() || q.getZ() >= shape.sz()) {
                    break;
                }
                wall = shape.at(q) >= 0 || shape.at(q.above()) >= 0;
            }
            if (!wall) {
                return false;
            }
        }
        return true;
    }

    private static Slot slotAt(BuildingShape shape, BlockPos p) {
        Vec3 feet = new Vec3(p.getX() + 0.5D, p.getY() + HANG, p.getZ() + 0.5D);
        List<Vec3> anchors = new ArrayList<>();
        // Ceiling: the nearest solid cell at least two above the tile.
        int ceiling = -1;
        // The search starts at y + 2 because the tile and the one above it are free body cells.
        for (int y = p.getY() + 2; y < shape.sy(); y++) {
            if (shape.at(p.getX(), y, p.getZ()) >= 0) {
                ceiling = y;
                break;
            }
        }
        if (ceiling >= 0) {
            anchors.add(new Vec3(p.getX() + 0.5D, ceiling, p.getZ() + 0.5D));
        }
        // Walls: the nearest solid cell per horizontal direction, within four cells.
        double[] dist = new double[4];
        Vec3[] at = new Vec3[4];
        int k = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            dist[k] = Double.MAX_VALUE;
            BlockPos q = p;
            // The anchor sits at n - 0.5 from the centre, which is the wall cell's near face. For
            // example, a wall two cells away is anchored 1.5 out.
            for (int n = 1; n <= 4; n++) {
                q = q.relative(d);
                boolean hit = shape.at(q.above()) >= 0 || shape.at(q) >= 0;
                if (hit) {
                    dist[k] = n;
                    // Anchor on the wall's face, higher when the wall reaches head height.
                    double fy = shape.at(q.above()) >= 0 ? p.getY() + 1.35D : p.getY() + 0.6D;
                    at[k] = new Vec3(p.getX() + 0.5D + d.getStepX() * (n - 0.5D), fy,
                            p.getZ() + 0.5D + d.getStepZ() * (n - 0.5D));
                    break;
                }
            }
            k++;
        }
        // Take the opposite pair with the shorter total.
        int first = -1;
        int second = -1;
        double best = Double.MAX_VALUE;
        // Horizontal directions iterate north, east, south, west, so indices 0/2 and 1/3 are
        // opposite pairs. On equal totals, north–south wins.
        for (int[] pair : new int[][] {{0, 2}, {1, 3}}) {
            if (at[pair[0]] == null || at[pair[1]] == null) {
                continue;
            }
            double sum = dist[pair[0]] + dist[pair[1]];
            if (sum < best) {
                best = sum;
                first = pair[0];
                second = pair[1];
            }
        }
        if (first < 0) {
            // No opposite pair: take the two nearest walls.
            for (int i = 0; i < 4; i++) {
                if (at[i] != null) {
                    if (first < 0 || dist[i] < dist[first]) {
                        second = first;
                        first = i;
                    } else if (second < 0 || dist[i] < dist[second]) {
                        second = i;
                    }
                }
            }
        }
        if (first >= 0) {
            anchors.add(at[first]);
        }
        if (second >= 0) {
            anchors.add(at[second]);
        }
        if (anchors.isEmpty()) {
            // No anchor found: fall back to the tile itself.
            anchors.add(new Vec3(p.getX() + 0.5D, p.getY(), p.getZ() + 0.5D));
        }
        // For example, a tile at y 1 with a ceiling at 4 gives 4 - 1 - 0.2 = 2.8. With no ceiling
        // the height is 2.0, and it is never below 1.0.
        double height = ceiling >= 0 ? ceiling - p.getY() - HANG : 2.0D;
        double width = 1.0D;
        // Any side with a free two-high neighbour widens the slot.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (HelmSpot.free(shape, p.relative(d)) && HelmSpot.free(shape, p.relative(d).above())) {
                width = 1.6D;
            }
        }
        return new Slot(feet, List.copyOf(anchors), width, Math.max(1.0D, height), false);
    }

    /** Fallback slots standing on top of the roof, at most sixteen. */
    private static void roofSlots(BuildingShape shape, BlockPos stand, BlockPos wheel, List<Slot> out) {
        List<BlockPos> chosen = new ArrayList<>();
        for (int x = 0; x < shape.sx(); x++) {
            for (int z = 0; z < shape.sz(); z++) {
                int top = shape.topY(x, z);
                // A negative top marks an empty column.
                if (top < 0) {
                    continue;
                }
                BlockPos p = new BlockPos(x, top + 1, z);
                // On the roof, the stand and wheel keep a one-cell margin on every side.
                if (stand != null && (near(p, stand, 1) || near(p, wheel, 1))) {
                    continue;
                }
                boolean clash = false;
                for (BlockPos q : chosen) {
                    // Each column yields at most one roof tile, so only x and z are compared.
                    if (Math.abs(q.getX() - x) <= 1 && Math.abs(q.getZ() - z) <= 1) {
                        clash = true;
                    }
                }
                if (clash) {
                    continue;
                }
                chosen.add(p);
                Vec3 feet = new Vec3(x + 0.5D, top + 1 + 0.05D, z + 0.5D);
                out.add(new Slot(feet, List.of(new Vec3(x + 0.1D, top + 1, z + 0.5D),
                        new Vec3(x + 0.9D, top + 1, z + 0.5D)), 1.0D, 3.0D, true));
                if (out.size() >= 16) {
                    return;
                }
            }
        }
    }
}
