package com.milelor.fwip.dart.behavior.absurd.possessed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Where a body stands at the wheel inside a {@link BuildingShape}, and which way it faces. The
 * seat is derived from the shape: both the standing cell and the wheel cell ahead of it must be
 * free two-tall floor, away from the door column and the cell in front of it, preferably inside
 * the building and close to its centre; otherwise the body is placed on the roof.
 *
 * <p>Local frame helpers: ahead = facing direction, up = y, right = clockwise of facing.
 */
public final class HelmSpot {
    // --- wheel geometry ---
    public static final double DECK = 0.125;
    public static final double HUB_AHEAD = 0.55;
    public static final double HUB_UP = 1.0;
    public static final double RIM = 0.40;
    public static final double GRIP = 0.48;
    public static final double HANDLE_END = 0.53;
    public static final double POST_AHEAD = 0.90, POST_HALF = 1.25 / 8, POST_TOP = 1.1125;
    public static final int SPOKES = 8;

    public final BlockPos stand;     // body cell on deck level; the floor block is one below
    public final Direction facing;   // body front (toward the wheel cell)
    public final boolean onRoof;

    public HelmSpot(BlockPos stand, Direction facing, boolean onRoof) {
        this.stand = stand.immutable();
        this.facing = facing;
        this.onRoof = onRoof;
    }

    /** The wheel cell in front of the body. */
    public BlockPos wheelCell() {
        return stand.relative(facing);
    }

    /** Feet point on top of the deck, local frame. */
    public Vec3 localFeet() {
        // The feet sit DECK above the bottom of the stand cell, at its horizontal centre.
        return new Vec3(stand.getX() + 0.5, stand.getY() + DECK, stand.getZ() + 0.5);
    }

    /** facing/right frame → local world offset from the feet point. */
    public Vec3 local(double ahead, double up, double right) {
        Vec3 f = localFeet();
        Direction r = facing.getClockWise(); // right-hand side of the facing
        // When facing NORTH the step is (0, -1) and right is EAST (1, 0), so local(1, 0, 0) lies
        // one block toward -z.
        return new Vec3(f.x + facing.getStepX() * ahead + r.getStepX() * right, f.y + up,
                f.z + facing.getStepZ() * ahead + r.getStepZ() * right);
    }

    public Vec3 localHub() {
        return local(HUB_AHEAD, HUB_UP, 0);
    }

    /** A point on the wheel at {@code angleDeg} (0 = up, ±90 = sides) and distance {@code radius} from the hub. */
    public Vec3 localOnWheel(double angleDeg, double radius) {
        double rad = Math.toRadians(angleDeg);
        // An angle of 0 gives hub + radius straight up. An angle of 90 gives hub + radius to the
        // right.
        return local(HUB_AHEAD, HUB_UP + Math.cos(rad) * radius, Math.sin(rad) * radius);
    }

    /** The collision boxes, local frame: the deck under body and wheel, and the wheel post. */
    public AABB[] localSolids() {
        // The deck runs from half a block behind the feet to 1.5 ahead, covering the body and
        // wheel cells, with a width of one block and a thickness of DECK. Min and max are taken
        // because the facing can flip the signs of the axes.
        Vec3 deckLow = local(-0.5, -DECK, -0.5), deckHigh = local(1.5, 0, 0.5);
        AABB deck = new AABB(Math.min(deckLow.x, deckHigh.x), deckLow.y, Math.min(deckLow.z, deckHigh.z),
                Math.max(deckLow.x, deckHigh.x), deckHigh.y, Math.max(deckLow.z, deckHigh.z));
        // The post is centred POST_AHEAD ahead, with a half-width of 1.25 / 8 = 0.15625.
        Vec3 postLow = local(POST_AHEAD - POST_HALF, 0, -POST_HALF);
        Vec3 postHigh = local(POST_AHEAD + POST_HALF, POST_TOP, POST_HALF);
        AABB post = new AABB(Math.min(postLow.x, postHigh.x), postLow.y, Math.min(postLow.z, postHigh.z),
                Math.max(postLow.x, postHigh.x), postHigh.y, Math.max(postLow.z, postHigh.z));
        return new AABB[] {deck, post};
    }

    /** The click target box, local frame: from in front of the body to the front of the post. */
    public AABB localClickBox() {
        Vec3 low = local(0.43000000000000005, 0, -0.5800000000000001), high = local(1.05625, 1.58, 0.5800000000000001);
        return new AABB(Math.min(low.x, high.x), low.y, Math.min(low.z, high.z),
                Math.max(low.x, high.x), high.y, Math.max(low.z, high.z));
    }

    /** Picks the seat for a shape facing {@code mouthSide}. The door is the given cell, or, when
     *  {@code doorCell} is out of range, the cell just inside {@code mouthPoint}. Null only for an
     *  empty shape. */
    public static @Nullable HelmSpot place(BuildingShape s, Direction mouthSide, int doorCell, Vec3 mouthPoint) {
        if (s.isEmpty()) return null;
        // A vertical mouth side falls back to NORTH.
        Direction f = mouthSide.getAxis().isHorizontal() ? mouthSide : Direction.NORTH;
        BlockPos door;
        if (doorCell >= 0 && doorCell < s.size()) {
            door = s.cell(doorCell).local();
        } else {
            // No door cell: derive one from the mouth point, half a block inward.
            door = BlockPos.containing(mouthPoint.x - f.getStepX() * 0.5, Math.max(0, Math.floor(mouthPoint.y - 0.9)),
                    mouthPoint.z - f.getStepZ() * 0.5);
        }
        // The cell in front of the door is kept free as well as the door column.
        BlockPos approach = door.relative(f.getOpposite());
        double cx = s.sx() / 2.0, cz = s.sz() / 2.0;
        HelmSpot best = null;
        double bestScore = Double.MAX_VALUE;
        // Two passes: first require both cells to be inside (covered and walled), then only covered.
        // In the first pass the height is scored relative to the lowest fully-inside seat.
        int fill = Integer.MAX_VALUE;
        List<BlockPos> cand = candidates(s);
        for (BlockPos p : cand) {
            if (standable(s, p) && room(s, p, f, door, approach) && inside(s, p) && inside(s, p.relative(f)))
                fill = Math.min(fill, p.getY());
        }
        // Pass 1 runs only if pass 0 found no seat.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (BlockPos p : cand) {
                if (!standable(s, p) || !room(s, p, f, door, approach)) continue;
                BlockPos w = p.relative(f);
                boolean in = pass == 0 ? inside(s, p) && inside(s, w) : covered(s, p) && covered(s, w);
                if (!in) continue;
                double wx = w.getX() + 0.5 - cx, wz = w.getZ() + 0.5 - cz;
                // Each block of height weighs as much as 4 squared blocks of distance from the
                // centre. For example, a wheel offset of (1.5, 0.5), one block above fill, with
                // two free side cells, scores 2.5 + 4 - 0.5 = 6.0.
                double score = wx * wx + wz * wz + (pass == 0 && fill != Integer.MAX_VALUE ? (p.getY() - fill) * 4.0 : p.getY() * 4.0)
                        - sideRoom(s, p, f) * 0.25;
                // On a tie, the candidate listed earlier wins.
                if (score < bestScore - 1e-9) {
                    bestScore = score;
                    best = new HelmSpot(p, f, false);
                }
            }
        }
        if (best != null) return best;
        // No covered seat anywhere: stand on the roof instead.
        return onRoof(s, f);
    }

    /** Every cell the seat may stand on: the cell above each sturdy top plus the base floor plane. */
    private static List<BlockPos> candidates(BuildingShape s) {
        List<BlockPos> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < s.size(); i++) {
            BuildingShape.Cell c = s.cell(i);
            if (!sturdyTop(c.state())) continue;
            BlockPos p = c.local().above();
            // Seats at or above the shape's height are skipped, and duplicate cells are added
            // once.
            if (p.getY() >= s.sy() || !seen.add(p.asLong())) continue;
            out.add(p);
        }
        // The base plane is appended after the block tops. Cells already listed keep their earlier
        // place.
        int base = s.minBaseY();
        for (int x = 0; x < s.sx(); x++) {
            for (int z = 0; z < s.sz(); z++) {
                BlockPos p = new BlockPos(x, base, z);
                if (seen.add(p.asLong())) out.add(p);
            }
        }
        return out;
    }

    private static boolean standable(BuildingShape s, BlockPos p) {
        return free(s, p) && free(s, p.above()) && floor(s, p);
    }

    /** A cell has floor when it is on the base plane or above a block with a sturdy top face. */
    private static boolean floor(BuildingShape s, BlockPos p) {
        // Any cell at or below the base plane counts as floor, whatever lies below it.
        if (p.getY() <= s.minBaseY()) return true; // the base plane is the floor itself
        int below = s.at(p.below());
        return below >= 0 && sturdyTop(s.cell(below).state());
    }

    /** Whether the block's top face is sturdy enough to stand on. */
    private static boolean sturdyTop(BlockState st) {
        try {
            return st.isFaceSturdy(EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO, Direction.UP);
        } catch (RuntimeException e) {
            // An exception counts as not sturdy.
            return false; // state cannot be evaluated without a level
        }
    }

    /** The wheel cell ahead must lie within the shape and be standable, and neither cell may
     *  share a column with the door or the cell in front of it. */
    private static boolean room(BuildingShape s, BlockPos p, Direction f, BlockPos door, BlockPos approach) {
        BlockPos w = p.relative(f);
        // Only the wheel cell is bounds-checked here. p comes from candidates.
        if (w.getX() < 0 || w.getZ() < 0 || w.getX() >= s.sx() || w.getZ() >= s.sz()) return false;
        if (!free(s, w) || !free(s, w.above()) || !floor(s, w)) return false;
        for (BlockPos q : new BlockPos[] {p, w})
            if (sameColumn(q, door) || sameColumn(q, approach)) return false;
        return true;
    }

    private static boolean sameColumn(BlockPos a, BlockPos b) {
        // A door two or more blocks above or below does not block the column.
        return a.getX() == b.getX() && a.getZ() == b.getZ() && Math.abs(a.getY() - b.getY()) <= 1;
    }

    /** A cell is free when it holds no block, or one whose collision is empty or no taller than
     *  0.1875 (e.g. carpet). */
    static boolean free(BuildingShape s, BlockPos p) {
        int i = s.at(p);
        if (i < 0) return true;
        VoxelShape v = collision(s.cell(i).state());
        // The limit is 3/16 of a block plus a small tolerance for rounding.
        return v.isEmpty() || v.max(Direction.Axis.Y) <= 0.187501;
    }

    /** Collision shape without a level; a full block when the state needs one. */
    private static VoxelShape collision(BlockState st) {
        try {
            return st.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            return Shapes.block();
        }
    }

    private static boolean covered(BuildingShape s, BlockPos p) {
        // For a seat at y 1, something must reach y 3 or higher.
        return s.topY(p.getX(), p.getZ()) > p.getY() + 1; // solids above the two-tall clearance volume
    }

    /** A covered cell with a wall (at foot or head height) somewhere along each horizontal
     *  direction before the shape's edge. */
    private static boolean inside(BuildingShape s, BlockPos p) {
        if (!covered(s, p)) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            boolean wall = false;
            BlockPos q = p;
            // The scan looks at most 32 cells, or the shape's larger side, and stops at the
            // shape's edge.
            for (int k = 0; k < Math.min(32, Math.max(s.sx(), s.sz())) && !wall; k++) {
                q = q.relative(d);
                if (q.getX() < 0 || q.getZ() < 0 || q.getX() >= s.sx() || q.getZ() >= s.sz()) break;
                wall = s.at(q) >= 0 || s.at(q.above()) >= 0;
            }
            if (!wall) return false;
        }
        return true;
    }

    /** Tie-break: how many two-tall free cells sit beside the seat's two cells. */
    private static int sideRoom(BuildingShape s, BlockPos p, Direction f) {
        int n = 0;
        Direction r = f.getClockWise();
        for (BlockPos q : new BlockPos[] {p.relative(r), p.relative(r.getOpposite()),
                p.relative(f).relative(r), p.relative(f).relative(r.getOpposite())})
            if (free(s, q) && free(s, q.above())) n++;
        return n;
    }

    /** Roof seat: the most central column top that is sturdy and whose front column tops out at
     *  the same height; otherwise the most central column top; otherwise above the shape's centre. */
    private static HelmSpot onRoof(BuildingShape s, Direction f) {
        double cx = s.sx() / 2.0, cz = s.sz() / 2.0;
        HelmSpot best = null, any = null;
        double bestD = Double.MAX_VALUE, anyD = Double.MAX_VALUE;
        for (int x = 0; x < s.sx(); x++) {
            for (int z = 0; z < s.sz(); z++) {
                int top = s.topY(x, z);
                // A negative top marks an empty column.
                if (top < 0) continue;
                BlockPos p = new BlockPos(x, top + 1, z);
                BlockPos w = p.relative(f);
                double wx = w.getX() + 0.5 - cx, wz = w.getZ() + 0.5 - cz;
                double d = wx * wx + wz * wz;
                if (d < anyD) {
                    anyD = d;
                    any = new HelmSpot(p, f, true);
                }
                // The top must be sturdy and the wheel column must top out at the same height.
                int i = s.at(x, top, z);
                boolean sturdy = i >= 0 && sturdyTop(s.cell(i).state());
                boolean frontLevel = s.topY(w.getX(), w.getZ()) == top;
                if (sturdy && frontLevel && d < bestD) {
                    bestD = d;
                    best = new HelmSpot(p, f, true);
                }
            }
        }
        return best != null ? best : any != null ? any
            : new HelmSpot(new BlockPos((int) cx, s.sy(), (int) cz), f, true);
    }
}
