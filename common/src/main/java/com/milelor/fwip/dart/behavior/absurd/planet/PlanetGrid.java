package com.milelor.fwip.dart.behavior.absurd.planet;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Integer lattice of {@link PlanetBlock}s.
 *
 * <p>Coordinates are in {@code cell} units: block {x,y,z} sits at ({@code x*cell}, {@code y*cell},
 * {@code z*cell}) measured from the centre, so the grid is {@code (2·n+1)} cells across per axis.
 *
 * <p>Occupancy lives in a flat {@code int[]} owner array (table index + 1, or 0 for empty) for O(1)
 * random access; {@code version} bumps on any change. The block table grows as blocks are registered.
 */
public final class PlanetGrid {
    /** Upper bound for the half-extent {@code n}. */
    public static final int MAX_HALF = 250;

    public final double cell;     // world units per index unit (block pitch)
    public final int n;           // half-extent in index units (grid spans ±n)
    public final int dim;         // 2n+1 side length of the slot grid

    private final int[] owner;    // per-cell blockIndex+1, or 0
    private PlanetBlock[] table = new PlanetBlock[64];
    private int count;            // non-empty cells (owner[idx] != 0)
    private int version;          // bumped on any mutation

    // Bounding box of non-empty cells in INDEX units [min,max], valid when count>0. It only grows, so after
    // a clear it may be larger than needed, which is safe: any loop bounded by it still visits every set cell.
    private int minX, minY, minZ, maxX, maxY, maxZ;

    // Optional change log: when on, each set() appends [idx, oldOwner] pairs here until drained.
    private boolean trackChanges;
    private final IntArrayList changes = new IntArrayList();

    public PlanetGrid(double cell, int n) {
        this.cell = cell;
        // Clamped to [1, MAX_HALF], so n = 0 or a negative n becomes 1 (dim 3, 27 cells). n = 250
        // gives dim 501 and 125,751,501 owner slots.
        this.n = Math.max(1, Math.min(MAX_HALF, n));
        this.dim = 2 * this.n + 1;
        this.owner = new int[dim * dim * dim];
        resetBounds();
    }

    /** An empty grid of the minimum size. */
    public static PlanetGrid empty() {
        // Half-extent 1 is the smallest the constructor allows, so this grid is 3 cells per axis.
        return new PlanetGrid(0.0125, 1);
    }

    /**
     * Turn change recording on or off. Either way the recorded changes are cleared.
     */
    public void trackChanges(boolean on) {
        trackChanges = on;
        // Clearing here means pairs logged before a toggle are never seen by a later drain.
        changes.clear();
    }

    /**
     * Copy the [idx,oldOwner] pairs recorded since last drain into {@code into} (cleared first) and
     * reset the recorder. Returns {@code into}.
     */
    public IntArrayList drainChanges(IntArrayList into) {
        into.clear();
        into.addAll(changes);
        changes.clear();
        return into;
    }

    /** {@code true} iff index {x,y,z} is inside the symmetric cube. */
    public boolean inRange(int x, int y, int z) {
        return x >= -n && x <= n && y >= -n && y <= n && z >= -n && z <= n;
    }

    public int index(int x, int y, int z) {
        // z varies fastest, then y, then x. With n = 1 (dim 3), {-1,-1,-1} maps to 0 and {1,1,1}
        // maps to ((2·3+2)·3+2) = 26. The caller must check inRange first, because out-of-range
        // coords alias other cells or overflow the array.
        return ((x + n) * dim + (y + n)) * dim + (z + n);
    }

    /** Flat index for {x,y,z}, or -1 if out of range. */
    public int indexOrNone(int x, int y, int z) {
        return inRange(x, y, z) ? index(x, y, z) : -1;
    }

    // ---- flat-index decode ----------------------------------------------------------------

    public int xOf(int idx) {
        // The decoders invert index() and are only meaningful for idx in [0, dim³).
        return idx / (dim * dim) - n;
    }

    public int yOf(int idx) {
        return (idx / dim) % dim - n;
    }

    public int zOf(int idx) {
        return idx % dim - n;
    }

    /**
     * Key for the cell at flat {@code idx} (= {@link PlanetBlock#key} of its index coords).
     */
    public int keyOf(int idx) {
        return PlanetBlock.key(xOf(idx), yOf(idx), zOf(idx));
    }

    /**
     * Flat index for a {@link PlanetBlock#key}, or -1 if it is outside the grid.
     */
    public int indexOfKey(int key) {
        return indexOrNone(PlanetBlock.keyX(key), PlanetBlock.keyY(key), PlanetBlock.keyZ(key));
    }

    /**
     * Flat index of the cell containing a point given relative to the grid centre. A cell's centre is
     * {@code index × cell} and it spans {@code index ± 0.5}, so the containing cell is
     * {@code floor(p/cell + 0.5)}. {@code -1} outside the grid.
     */
    public int cellAt(double x, double y, double z) {
        // Points exactly on a cell boundary go to the higher cell. With cell 0.5, p = 0.24 maps to
        // floor(0.98) = 0, and p = 0.25 maps to floor(1.0) = 1.
        double inv = 1.0 / cell;
        return indexOrNone((int) Math.floor(x * inv + 0.5), (int) Math.floor(y * inv + 0.5),
            (int) Math.floor(z * inv + 0.5));
    }

    /** Store a block in the table so {@link #put} can reference it by index. */
    public void register(PlanetBlock b) {
        if (b.index >= table.length) {
            // Grows to at least index+1, doubling otherwise. Unregistered indices below it stay
            // null.
            table = Arrays.copyOf(table, Math.max(b.index + 1, table.length * 2));
        }
        table[b.index] = b;
    }

    /** Block by table index, or null. */
    public @Nullable PlanetBlock block(int idx) {
        return idx >= 0 && idx < table.length ? table[idx] : null;
    }

    public @Nullable PlanetBlock at(int idx) {
        int o = owner[idx];
        // There is no range check on idx. A non-zero owner must refer to a registered block,
        // otherwise this returns null or throws.
        return o == 0 ? null : table[o - 1];
    }

    public @Nullable PlanetBlock at(int x, int y, int z) {
        return inRange(x, y, z) ? at(index(x, y, z)) : null;
    }

    public int ownerId(int idx) {
        return owner[idx];
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /** Number of non-empty cells. */
    public int size() {
        return count;
    }

    public int version() {
        return version;
    }

    // ---- mutation --------------------------------------------------------------------------

    /**
     * Place a block at its stored coordinates; returns false (no-op) if out of range or occupied by
     * another block.
     */
    public boolean place(PlanetBlock b) {
        int idx = indexOrNone(b.x, b.y, b.z);
        // Re-placing a block already in its own cell returns true, and set() then changes nothing.
        if (idx < 0 || owner[idx] != 0 && owner[idx] != b.index + 1) {
            return false;
        }
        set(idx, b.index + 1);
        return true;
    }

    /** Clear a block's cell. No-op if it isn't the cell's owner. */
    public void remove(PlanetBlock b) {
        int idx = indexOrNone(b.x, b.y, b.z);
        if (idx >= 0 && owner[idx] == b.index + 1) {
            set(idx, 0);
        }
    }

    /**
     * Unconditional insert; the block must be registered first.
     */
    public void put(int idx, PlanetBlock b) {
        set(idx, b.index + 1);
    }

    /**
     * Clear a cell unconditionally.
     */
    public void clear(int idx) {
        set(idx, 0);
    }

    /**
     * Single mutation point: updates owner, count and bounds, bumps {@link #version}, and (when tracking)
     * records the change. No-op when nothing changes.
     */
    private void set(int idx, int id) {
        int old = owner[idx];
        // A no-op write leaves version unchanged and logs nothing, so listeners see only real
        // changes.
        if (old == id) {
            return;
        }
        owner[idx] = id;
        // Replacing one block with another keeps count unchanged. Only 0→id increments it and id→0
        // decrements it.
        if (old == 0) {
            count++;
        }
        if (id == 0) {
            count--;
        }
        if (id != 0) {
            grow(idx);
        }
        version++;
        if (trackChanges) {
            // The old owner is logged, not the new one, so replaying the pairs in reverse order
            // restores the earlier state.
            changes.add(idx);
            changes.add(old);
        }
    }

    /**
     * Reset the bounding box to "empty".
     */
    private void resetBounds() {
        // These sentinels make the first grow() set all six bounds. While they hold, min > max, so
        // bounded loops run zero times.
        minX = minY = minZ = Integer.MAX_VALUE;
        maxX = maxY = maxZ = Integer.MIN_VALUE;
    }

    /**
     * Expand the bounding box to include a freshly filled cell. The box is never shrunk.
     */
    private void grow(int idx) {
        int x = xOf(idx), y = yOf(idx), z = zOf(idx);
        if (x < minX) {
            minX = x;
        }
        if (y < minY) {
            minY = y;
        }
        if (z < minZ) {
            minZ = z;
        }
        if (x > maxX) {
            maxX = x;
        }
        if (y > maxY) {
            maxY = y;
        }
        if (z > maxZ) {
            maxZ = z;
        }
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    // ---- collision boxes -----------------------------------------------------------------

    /** Rotation at flat {@code idx}, or 0 if empty. */
    public int rot(int idx) {
        PlanetBlock b = at(idx);
        return b == null ? 0 : b.rot;
    }

    /**
     * Rotation whose "up" is the cell's outward direction from the grid centre.
     */
    public static int groundRot(int x, int y, int z) {
        return PlanetRotations.up(PlanetLayout.outward(x, y, z));
    }

    /** True iff cell {@code idx} holds water. */
    public boolean isWater(int idx) {
        PlanetBlock b = at(idx);
        return b != null && (b.isFluid() || !b.state.getFluidState().isEmpty()) && b.state.getFluidState().is(FluidTags.WATER);
    }

    /** True iff cell {@code idx} holds a block with a non-empty fluid state. */
    public boolean isFluid(int idx) {
        PlanetBlock b = at(idx);
        return b != null && !b.state.getFluidState().isEmpty();
    }

    // The cell's boxes, taken from state.getShape / getCollisionShape. Cached per (state, rot) for the
    // process lifetime.
    private static final Map<BlockState, float[][]> COLLISION = new IdentityHashMap<>();
    private static final Map<BlockState, float[][]> OUTLINE = new IdentityHashMap<>();
    private static final float[] NONE = {};
    private static final float[] FULL = {-0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    
    /**
     * The cell-centred boxes of a block at {@code rot}, six floats per box. Returns a shared cached array —
     * read-only. Empty for a fluid block.
     */
    public static float[] boxes(PlanetBlock b, int rot, boolean collider) {
        if (b.isFluid()) {
            return NONE;
        }
        Map<BlockState, float[][]> cache = collider ? COLLISION : OUTLINE;
        float[][] perRot;
        synchronized (cache) {
            // There is one slot per rotation, so rot must be in [0, 24). Only the map lookup is
            // locked.
            perRot = cache.computeIfAbsent(b.state, s -> new float[PlanetRotations.COUNT][]);
        }
        float[] boxes = perRot[rot];
        if (boxes != null) {
            return boxes;
        }
        VoxelShape shape;
        try {
            shape = collider
                ? b.state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty())
                : b.state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            // If the shape cannot be computed, a collider gets no boxes and an outline falls back
            // to a full cube.
            shape = collider ? Shapes.empty() : Shapes.block(); // fallback when the shape can't be computed
        }
        if (shape.isEmpty()) {
            boxes = NONE;
        } else if (shape == Shapes.block()) {
            boxes = FULL;
        } else {
            List<double[]> list = new ArrayList<>();
            double[] tmp = new double[6];
            shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
                // Parts reaching outside the block, such as y1 = 1.5, are cut to 1.0, so every box
                // stays inside its own cell.
                PlanetRotations.rotateBox(rot, clamp01(x0), clamp01(y0), clamp01(z0), clamp01(x1), clamp01(y1), clamp01(z1), tmp);
                // rotateBox writes into the shared tmp, so each box must be copied before the next
                // callback.
                list.add(tmp.clone());
            });
            boxes = new float[list.size() * 6];
            for (int i = 0; i < list.size(); i++) {
                double[] d = list.get(i);
                for (int k = 0; k < 6; k++) {
                    // Shifts from block space [0,1] to cell-centred [-0.5,0.5]. A bottom slab
                    // 0..0.5 in y becomes -0.5..0.
                    boxes[i * 6 + k] = (float) (d[k] - 0.5);
                }
            }
        }
        perRot[rot] = boxes;
        return boxes;
    }

    private static double clamp01(double v) {
        return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v;
    }

    // ---- spatial box walk -----------------------------------------------------------------

    /**
     * Receives each box in world units relative to the grid centre; return false to stop the walk early.
     */
    @FunctionalInterface
    public interface BoxVisitor {
        boolean visit(PlanetBlock block, float minX, float minY, float minZ, float maxX, float maxY, float maxZ);
    }

    /**
     * Visit every box of the non-empty cells within the given range, at each cell's rotation.
     * Stops early once {@code visit} returns false.
     */
    public void boxesIn(double x0, double y0, double z0, double x1, double y1, double z1, boolean collider, BoxVisitor visitor) {
        if (count == 0) {
            return;
        }
        double inv = 1.0 / cell;
        // Query cells are clamped to the occupied bounding box. If x0 > x1 (likewise for y and z),
        // the loops run zero times.
        int cx0 = Math.max(minX, (int) Math.floor(x0 * inv + 0.5));
        int cx1 = Math.min(maxX, (int) Math.floor(x1 * inv + 0.5));
        int cy0 = Math.max(minY, (int) Math.floor(y0 * inv + 0.5));
        int cy1 = Math.min(maxY, (int) Math.floor(y1 * inv + 0.5));
        int cz0 = Math.max(minZ, (int) Math.floor(z0 * inv + 0.5));
        int cz1 = Math.min(maxZ, (int) Math.floor(z1 * inv + 0.5));
        double c = cell;
        for (int x = cx0; x <= cx1; x++) {
            for (int y = cy0; y <= cy1; y++) {
                // row already includes the +n offset for z, so row + z is the flat index for any z
                // in [-n, n].
                int row = ((x + n) * dim + (y + n)) * dim + n; // flat index of (x, y, 0)
                for (int z = cz0; z <= cz1; z++) {
                    int o = owner[row + z];
                    if (o == 0) {
                        continue;
                    }
                    PlanetBlock b = table[o - 1];
                    float[] bx = boxes(b, b.rot, collider);
                    for (int i = 0; i < bx.length; i += 6) {
                        if (!visitor.visit(b,
                            (float) ((x + bx[i]) * c), (float) ((y + bx[i + 1]) * c), (float) ((z + bx[i + 2]) * c),
                            (float) ((x + bx[i + 3]) * c), (float) ((y + bx[i + 4]) * c), (float) ((z + bx[i + 5]) * c))) {
                            return;
                        }
                    }
                }
            }
        }
    }

    // ---- ray clip -------------------------------------------------------------------------

    /**
     * A ray-box hit. {@code face} is the face the ray entered through; {@code t} ∈ [0,1] is the parametric
     * entry along the ray; {@code x,y,z} is the contact point in world units relative to the grid centre.
     */
    public record Hit(
        PlanetBlock block, int cell, Direction face, double t, double x, double y, double z
    ) {
    }

    /**
     * First box hit along the segment from (fx,fy,fz) to (tx,ty,tz), or null.
     */
    public @Nullable Hit clip(double fx, double fy, double fz, double tx, double ty, double tz, boolean collider) {
        if (count == 0) {
            return null;
        }
        double inv = 1.0 / cell;
        // Scaled so cell centres sit on integers and cell edges on half-integers.
        double ax = fx * inv, ay = fy * inv, az = fz * inv; // to index space (cell-centred)
        double dx = (tx - fx) * inv, dy = (ty - fy) * inv, dz = (tz - fz) * inv;
        // DDA (Amanatides & Woo): step the axis whose next cell boundary comes first along the ray, so
        // cells are visited in ray order and the walk stops at the end cell.
        int x = (int) Math.floor(ax + 0.5), y = (int) Math.floor(ay + 0.5), z = (int) Math.floor(az + 0.5);
        int ex = (int) Math.floor(ax + dx + 0.5), ey = (int) Math.floor(ay + dy + 0.5), ez = (int) Math.floor(az + dz + 0.5);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // Ray parameter at the first boundary crossing on this axis. For ax = 0.2, x = 0, dx = 2
        // it is (0.5 − 0.2)/2 = 0.15.
        double tMaxX = sx == 0 ? Double.MAX_VALUE : (x + 0.5 * sx - ax) / dx;
        double tMaxY = sy == 0 ? Double.MAX_VALUE : (y + 0.5 * sy - ay) / dy;
        double tMaxZ = sz == 0 ? Double.MAX_VALUE : (z + 0.5 * sz - az) / dz;
        // Ray parameter needed to cross one whole cell on the axis, i.e. 1/|d|.
        double tDX = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tDY = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tDZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        // Step cap as a safeguard against a non-terminating walk.
        int guard = (int) (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) + 8;
        while (guard-- > 0) {
            // Only cells inside the bounding box of non-empty cells can hit.
            if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                Hit h = clipCell(x, y, z, ax, ay, az, dx, dy, dz, collider);
                if (h != null) {
                    return h;
                }
            }
            if (x == ex && y == ey && z == ez) {
                return null; // walked to the end cell without a hit
            }
            // Comparisons are strict, so on ties y or z is stepped before x.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                // The next boundary lies past the segment end, so no further cell can be reached.
                if (tMaxX > 1.0) {
                    return null;
                }
                x += sx;
                tMaxX += tDX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) {
                    return null;
                }
                y += sy;
                tMaxY += tDY;
            } else {
                if (tMaxZ > 1.0) {
                    return null;
                }
                z += sz;
                tMaxZ += tDZ;
            }
        }
        return null;
    }

    private @Nullable Hit clipCell(int x, int y, int z, double fx, double fy, double fz, double dx, double dy, double dz, boolean collider) {
        int idx = index(x, y, z);
        int o = owner[idx];
        if (o == 0) {
            return null;
        }
        PlanetBlock b = table[o - 1];
        float[] boxes = boxes(b, b.rot, collider);
        double bestT = Double.MAX_VALUE;
        @Nullable Direction face = null;
        for (int i = 0; i < boxes.length; i += 6) {
            // Slab test in index space; the entry face is the axis whose slab last raised the entry time.
            double tEnter = 0, tExit = 1; Direction axisMin = null;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                double f = a == 0 ? fx : a == 1 ? fy : fz;
                double d = a == 0 ? dx : a == 1 ? dy : dz;
                int c = a == 0 ? x : a == 1 ? y : z;
                double lo = c + boxes[i + a], hi = c + boxes[i + 3 + a];
                // On an axis parallel to the ray, the start must already lie inside the slab,
                // otherwise the box is missed.
                if (Math.abs(d) < 1e-12) {
                    if (f < lo || f > hi) {
                        miss = true;
                    }
                } else {
                    double t1 = (lo - f) / d, t2 = (hi - f) / d;
                    boolean entersLow = t1 < t2; // reaching the low boundary first ⇒ entered through the low face
                    double tn = Math.min(t1, t2), tf = Math.max(t1, t2);
                    if (tn > tEnter) {
                        tEnter = tn;
                        axisMin = switch (a) {
                            case 0 -> entersLow ? Direction.WEST : Direction.EAST;
                            case 1 -> entersLow ? Direction.DOWN : Direction.UP;
                            default -> entersLow ? Direction.NORTH : Direction.SOUTH;
                        };
                    }
                    tExit = Math.min(tExit, tf);
                    if (tEnter > tExit) {
                        miss = true;
                    }
                }
            }
            // axisMin stays null when the start point is already inside the box. Such a box never
            // counts as a hit.
            if (miss || axisMin == null) {
                continue;
            }
            // Among the boxes of one cell, the earliest entry wins.
            if (tEnter < bestT) {
                bestT = tEnter;
                face = axisMin;
            }
        }
        if (face == null) {
            return null;
        }
        // The contact point is converted back from index space to world units.
        return new Hit(b, idx, face, bestT, (fx + dx * bestT) * cell, (fy + dy * bestT) * cell, (fz + dz * bestT) * cell);
    }

    /**
     * Cell centre of a flat {@code idx} in world units relative to the grid centre.
     */
    public double cx(int idx) {
        // Index coords times pitch give the cell centre, matching cellAt() and the boxes'
        // cell-centred offsets.
        return xOf(idx) * cell;
    }

    public double cy(int idx) {
        return yOf(idx) * cell;
    }

    public double cz(int idx) {
        return zOf(idx) * cell;
    }

}
