package com.milelor.fwip.dart.behavior.absurd.possessed;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A small A* over planar footprint cells. Each step is checked with {@link Probe}, which looks for a
 * floor under the whole footprint (at most one block up, at most three down), body clearance above
 * it, no lava or unloaded blocks, and water no deeper than the allowed wade depth. Diagonal steps
 * may not cut corners. If the goal is not reached within the node budget, the path to the node
 * closest to the goal is returned.
 */
final class FootprintPath {
    private FootprintPath() {}

    record Result(List<Vec3> points, boolean reached) {}

    /**
     * @param level     the level to search in
     * @param w         footprint width along x
     * @param d         footprint depth along z
     * @param height    body clearance for standability
     * @param corner    minimum corner of the footprint at the start
     * @param feetY     current foot y
     * @param goal      planar goal point
     * @param reach     planar distance to the goal that counts as arrived
     * @param maxNodes  expansion budget
     * @param wadeDepth how deep water may be entered and still count as walkable
     */
    static Result find(ServerLevel level, int w, int d, double height, BlockPos corner, double feetY, Vec3 goal,
            double reach, int maxNodes, double wadeDepth) {
        Probe probe = new Probe(level, w, d, height, wadeDepth);
        double cx = w / 2.0;
        double cz = d / 2.0;
        // The queue may hold several entries for one cell. A cell is expanded only on its first
        // poll, which carries its lowest f, and later polls are skipped by the closed set.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        Long2DoubleOpenHashMap best = new Long2DoubleOpenHashMap();
        // An unseen cell reads as MAX_VALUE, so the first g found for it is always accepted.
        best.defaultReturnValue(Double.MAX_VALUE);
        LongOpenHashSet closed = new LongOpenHashSet();

        // The search runs on the footprint's minimum corner, but distances are measured from its
        // centre. For example, with w = 3 and corner x = 10, the centre x is 11.5.
        Node start = new Node(corner.getX(), corner.getZ(), feetY, 0,
                h(corner.getX() + cx, corner.getZ() + cz, goal), null);
        open.add(start);
        best.put(key(start.x, start.z), 0.0);
        Node closest = start;
        // At the start g is 0, so f equals the start's heuristic distance.
        double closestH = start.f;
        int visited = 0;
        while (!open.isEmpty() && visited < maxNodes) {
            Node n = open.poll();
            long k = key(n.x, n.z);
            if (!closed.add(k)) continue;
            visited++;
            double hn = h(n.x + cx, n.z + cz, goal);
            if (hn < closestH) {
                closestH = hn;
                closest = n;
            }
            // Arrival is tested when a node is expanded, not when it is queued.
            if (hn <= reach) return new Result(points(n, cx, cz), true);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    int nx = n.x + dx, nz = n.z + dz;
                    long nk = key(nx, nz);
                    if (closed.contains(nk)) continue;
                    // The floor is probed relative to the parent's height, so the one-up and
                    // three-down limits apply to each step.
                    double y = probe.stand(nx, nz, n.y);
                    if (Double.isNaN(y)) continue;
                    if (dx != 0 && dz != 0 && (Double.isNaN(probe.stand(n.x + dx, n.z, n.y))
                            || Double.isNaN(probe.stand(n.x, n.z + dz, n.y)))) continue; // no corner cuts
                    // Height changes add only a small extra cost.
                    double cost = (dx != 0 && dz != 0 ? 1.4142 : 1.0) + Math.abs(y - n.y) * 0.5;
                    double g = n.g + cost;
                    // Only a strictly cheaper route replaces a queued cell.
                    if (g >= best.get(nk)) continue;
                    best.put(nk, g);
                    open.add(new Node(nx, nz, y, g, g + h(nx + cx, nz + cz, goal), n));
                }
            }
        }
        // If no node got closer than the start, the result is an empty list with reached false.
        return new Result(closest == start ? List.of() : points(closest, cx, cz), false);
    }

    private static double h(double x, double z, Vec3 goal) {
        double dx = x - goal.x;
        double dz = z - goal.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask keeps a negative z from
        // sign-extending over x.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private static List<Vec3> points(Node end, double cx, double cz) {
        List<Vec3> out = new ArrayList<>();
        // The start node has no parent, so it is left out of the points.
        for (Node n = end; n != null && n.parent != null; n = n.parent) {
            out.add(new Vec3(n.x + cx, n.y, n.z + cz)); // footprint center at the node's floor height
        }
        Collections.reverse(out);
        return out;
    }

    private record Node(int x, int z, double y, double g, double f, @Nullable Node parent) {}

    /** Footprint standability test used by the search. */
    static final class Probe {
        private final ServerLevel level;
        private final int w;
        private final int d;
        private final double height;
        private final double wadeDepth;
        private final int step;
        // Per-column cache keyed by (x, z, start y); value = {top collision y, unused, hazard flag}.
        private final Long2ObjectOpenHashMap<double[]> columns = new Long2ObjectOpenHashMap<>();
        private final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        Probe(ServerLevel level, int w, int d, double height, double wadeDepth) {
            this.level = level;
            this.w = w;
            this.d = d;
            this.height = height;
            this.wadeDepth = wadeDepth;
            // Sample the footprint on a coarse grid of roughly 8 points per side.
            this.step = Math.max(1, Math.max(w, d) / 8);
        }

        double stand(int x, int z, double fromY) {
            double top = Double.NEGATIVE_INFINITY;
            // The small epsilon stops a y a hair below a whole block from flooring one block too
            // low.
            int fy = (int) Math.floor(fromY + 1E-3);
            for (int ix = 0; ix < w; ix = next(ix, w)) {
                for (int iz = 0; iz < d; iz = next(iz, d)) {
                    double[] col = column(x + ix, z + iz, fy);
                    // One hazardous sample rejects the whole cell.
                    if (col[2] > 0) return Double.NaN;    // hazard sample — bail to NaN sentinel
                    // The highest floor under any sample is the one the footprint rests on.
                    if (col[0] > top) top = col[0];
                }
            }
            // This enforces the limits on the highest sample. For example, from y 64, 65.0 is
            // accepted and 60.5 is rejected.
            if (top == Double.NEGATIVE_INFINITY || top > fromY + 1.0 + 1E-3 || top < fromY - 3.0 - 1E-3) {
                return Double.NaN;
            }
            // Body clearance above the candidate floor, sampled on the same coarse grid.
            for (int ix = 0; ix < w; ix = next(ix, w)) {
                for (int iz = 0; iz < d; iz = next(iz, d)) {
                    if (!clear(x + ix, z + iz, top)) return Double.NaN;
                }
            }
            // Wade gate: count water blocks upward from the floor at the footprint's middle.
            int mx = x + w / 2;
            int mz = z + d / 2;
            int wy = (int) Math.floor(top + 1E-3);
            double depth = 0;
            // depth counts consecutive water blocks from the floor upward. The loop stops one past
            // the allowed depth or after 8 blocks. With wadeDepth 1, two water blocks give depth
            // 2, which is rejected.
            for (int y = wy; y < wy + 8 && depth < wadeDepth + 1.0; y++, depth += 1.0) {
                m.set(mx, y, mz);
                if (!level.getFluidState(m).is(FluidTags.WATER)) break;
            }
            // Only the middle column is checked for water.
            if (depth > wadeDepth) return Double.NaN;
            return top;
        }

        /** The step-sample visitor: always lands exactly on the far edge so no edge goes unmeasured. */
        private int next(int i, int n) {
            // For n = 6 and step 2, the visited indices are 0, 2, 4 and 5.
            if (i == n - 1) return n;
            return Math.min(n - 1, i + step);
        }

        /**
         * Cached per-column scan from one block above {@code fy} down to four below. Returns
         * {@code double[3]}:
         *   [0] — top collision y of the first solid found (-inf if none),
         *   [1] — unused,
         *   [2] — 1 if an unloaded block or lava was hit first
         */
        private double[] column(int x, int z, int fy) {
            // The scan range depends on fy, so each start height gets its own entry. The cache
            // lasts only as long as this Probe.
            long k = BlockPos.asLong(x, fy, z);
            double[] c = columns.get(k);
            if (c != null) return c;
            c = new double[]{Double.NEGATIVE_INFINITY, 0, 0};
            // Top-down: the first collision shape found is the floor surface.
            for (int y = fy + 1; y >= fy - 4; y--) {
                m.set(x, y, z);
                if (!level.isLoaded(m)) {
                    c[2] = 1; // unloaded = assume hazard
                    break;
                }
                BlockState st = level.getBlockState(m);
                if (st.getFluidState().is(FluidTags.LAVA)) {
                    c[2] = 1;
                    break;
                }
                VoxelShape s = st.getCollisionShape(level, m);
                if (!s.isEmpty()) {
                    // A bottom slab in block 63 gives 63.5.
                    c[0] = y + s.max(Direction.Axis.Y);
                    break;
                }
            }
            columns.put(k, c);
            return c;
        }

        private boolean clear(int x, int z, double feet) {
            int y0 = (int) Math.floor(feet + 1E-3);
            // With feet at 64.5 and height 1.8, blocks 64 to 66 are checked.
            int y1 = (int) Math.ceil(feet + height - 1E-3);
            for (int y = y0; y < y1; y++) {
                m.set(x, y, z);
                BlockState st = level.getBlockState(m);
                if (st.isAir()) continue;
                VoxelShape s = st.getCollisionShape(level, m);
                if (s.isEmpty()) continue;
                double lo = y + s.min(Direction.Axis.Y);
                double hi = y + s.max(Direction.Axis.Y);
                // hi must rise above feet by more than the epsilon, so the floor block's own top
                // at feet level does not count as a blocker.
                if (hi > feet + 1E-3 && lo < feet + height) return false;
            }
            return true;
        }
    }

}
