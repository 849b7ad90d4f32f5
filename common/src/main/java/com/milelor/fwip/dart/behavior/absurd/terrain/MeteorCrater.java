package com.milelor.fwip.dart.behavior.absurd.terrain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Computes the geometry of a meteor crater: an irregular central bowl, a broken ring of ejecta
 * rising above the original surface, and an outer scorch/burn band of decreasing intensity.
 */
public final class MeteorCrater {
    /** Normalised radius below which a column counts as the dense "core" rather than plain bowl. */
    public static final double CORE = 0.38D;

    /** Fraction of the local bowl radius over which the carve rises above the impact plane as a dome. */
    public static final double DOME = 0.75D;

    /** Shape factors for one impact scar. */
    public record Params(double radius, double depth, double rimHeight, double rimWidth,
                         double roughness, double scorchRadius, double fireChance) {
    }

    /**
     * The complete alteration plan, computed from read-only world state.
     */
    public static final class Plan {
        /** Impact point; its Y is the ground plane the crater is measured from. */
        public final Vec3 centre;
        /**
         * Bowl radius after clamping to at least 0.5, not the raw Params value.
         */
        public final double radius;

        /** Non-air cells to remove, ordered top-down. */
        public final List<BlockPos> carve = new ArrayList<>();

        /** Cells heaped above the surface to form the rim. */
        public final List<BlockPos> ejecta = new ArrayList<>();

        /** Surface cells to scorch, with the zone each belongs to. */
        public final Map<BlockPos, MeteorScorch.Zone> scorch = new LinkedHashMap<>();

        /** Cells just above the surface to burn. */
        public final List<BlockPos> burn = new ArrayList<>();

        /** Cells to set on fire. */
        public final List<BlockPos> fire = new ArrayList<>();

        /** True when the impact point is in water. */
        public boolean underwater;

        /**
         * Y of the topmost water cell above the impact, if {@link #underwater}.
         */
        public int waterTop = Integer.MIN_VALUE;

        Plan(Vec3 centre, double radius) {
            this.centre = centre;
            this.radius = radius;
        }

        /**
         * Counts entries, not distinct cells: the same cell can appear in both burn and fire.
         */
        public int size() {
            return carve.size() + scorch.size() + ejecta.size() + burn.size() + fire.size();
        }
    }

    private MeteorCrater() {
    }

    /**
     * @param level any {@link BlockGetter} to read the terrain from.
     */
    public static Plan compute(BlockGetter level, Vec3 impact, Params p, RandomSource random) {
        double cx = impact.x;
        double cz = impact.z;
        double y0 = impact.y;
        // The radius floor keeps the bowl at least half a block wide.
        double radius = Math.max(0.5D, p.radius());
        double depth = Math.max(0.0D, p.depth());
        double rimH = Math.max(0.0D, p.rimHeight());
        double rimW = Math.max(0.5D, p.rimWidth());
        // Capping roughness below 1 keeps the local radius rn positive: with rough 0.9 it stays
        // between 0.1 and 1.9 times radius. That makes r / rn in bowlColumn safe.
        double rough = Mth.clamp(p.roughness(), 0.0D, 0.9D);
        // The scorch band always reaches at least one block past the nominal rim. With radius 4
        // and rimW 2, scorch is at least 7.
        double scorch = Math.max(p.scorchRadius(), radius + rimW + 1.0D);
        Plan plan = new Plan(impact, radius);

        // Water at the impact: find the top of the water column above it.
        BlockPos hitCell = BlockPos.containing(cx, y0 + 0.25D, cz);
        // Water in the hit cell or the cell above counts as an underwater impact.
        if (level.getFluidState(hitCell).is(FluidTags.WATER)
                || level.getFluidState(hitCell.above()).is(FluidTags.WATER)) {
            plan.underwater = true;
            BlockPos.MutableBlockPos m = hitCell.mutable();
            // If only the cell above is water, start the climb there so m is on water.
            if (!level.getFluidState(m).is(FluidTags.WATER)) { m.move(0, 1, 0); }
            int guard = 0;
            // The guard caps the climb at 256 cells.
            while (level.getFluidState(m.above()).is(FluidTags.WATER) && guard++ < 256) {
                m.move(0, 1, 0);
            }
            plan.waterTop = m.getY();
        }

        // The three low modes of the crater outline: lumpy, but still a crater.
        double ph1 = random.nextDouble() * (float) (Math.PI * 2.0D);
        double ph2 = random.nextDouble() * (float) (Math.PI * 2.0D);
        double ph3 = random.nextDouble() * (float) (Math.PI * 2.0D);
        // Because norm is the sum of the amplitudes, the weighted sine sum divided by norm stays
        // within [-1, 1].
        double a1 = 0.5D + random.nextDouble() * 0.3D;
        double a2 = 0.25D + random.nextDouble() * 0.2D;
        double a3 = 0.1D + random.nextDouble() * 0.15D;
        double norm = a1 + a2 + a3;

        // Half-width of the square scan, one block beyond the rounded-up scorch radius.
        int ext = Mth.ceil(scorch) + 1;
        int bx = Mth.floor(cx);
        int bz = Mth.floor(cz);
        // An underwater impact never places fire.
        double fireChance = plan.underwater ? 0.0D : Mth.clamp(p.fireChance(), 0.0D, 1.0D);
        for (int dx = -ext; dx <= ext; dx++) {
            for (int dz = -ext; dz <= ext; dz++) {
                int x = bx + dx;
                int z = bz + dz;
                // Offsets run from each block's centre to the exact impact point.
                double ox = x + 0.5D - cx;
                double oz = z + 0.5D - cz;
                double r = Math.sqrt(ox * ox + oz * oz);
                if (r > scorch) { continue; }
                // Only a LevelReader can report unloaded chunks; other getters are scanned in
                // full.
                if (level instanceof LevelReader reader && !reader.hasChunkAt(x, z)) { continue; }
                double th = Math.atan2(oz, ox);
                double rn = radius * (1.0D + rough * (a1 * Math.sin(2.0D * th + ph1)
                        + a2 * Math.sin(3.0D * th + ph2)
                        + a3 * Math.sin(5.0D * th + ph3)) / norm);
                // Drawn only for columns that pass both skips, so the skip order changes the
                // pattern for a given seed.
                double jitter = random.nextDouble() - 0.5D;

                if (r < rn) {
                    bowlColumn(level, plan, x, z, r, rn, y0, depth, jitter, fireChance, random);
                } else if (r < rn + rimW) {
                    rimColumn(level, plan, x, z, (r - rn) / rimW, y0, depth, rimH, jitter, fireChance, random);
                } else {
                    // u runs from 0 at the rim's outer edge towards 1 at the scorch edge. The 0.5
                    // floor avoids dividing by a near-zero band width.
                    outerColumn(level, plan, x, z, (r - rn - rimW) / Math.max(0.5D, scorch - rn - rimW),
                            y0, depth, rimH, fireChance, random);
                }
            }
        }
        // Carve from the top down.
        plan.carve.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        return plan;
    }

    /** Bowl column: carve down to the bowl floor and scorch the floor cell. */
    private static void bowlColumn(BlockGetter level, Plan plan, int x, int z, double r, double rn,
                                   double y0, double depth, double jitter, double fireChance, RandomSource random) {
        double t = r / rn;
        // Parabolic profile: full depth at the centre, zero at the edge, jitter within ±9%. With
        // depth 6 and t 0.5, d is 4.5 ± 0.405.
        double d = Math.max(0.0D, depth * (1.0D - t * t) * (1.0D + 0.18D * jitter));
        double floorY = y0 - d;
        double dome = DOME * rn;
        // Near the centre the carve reaches above the plane as a dome; elsewhere one block above it.
        double top = r < dome ? y0 + Math.max(1.0D, Math.sqrt(dome * dome - r * r) * 0.9D) : y0 + 1.0D;
        // lo is the lowest cell whose centre lies strictly above floorY. hi can include a cell
        // whose centre equals top, which the check below drops.
        int lo = Mth.floor(floorY - 0.5D) + 1;
        int hi = Mth.floor(top - 0.5D);
        for (int y = hi; y >= lo; y--) {
            double c = y + 0.5D;
            if (c <= floorY || c >= top) { continue; }
            BlockPos pos = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(pos);
            // Air needs no carving.
            if (!s.isAir()) { plan.carve.add(pos); }
        }
        // The floor cell lies one below the lowest candidate, whether or not it is air.
        BlockPos floor = new BlockPos(x, lo - 1, z);
        plan.scorch.put(floor, t < CORE ? MeteorScorch.Zone.CORE : MeteorScorch.Zone.BOWL);
        // Fire lands in the lowest carve cell and is half as likely in the core as in the bowl.
        if (random.nextDouble() < fireChance * (t < CORE ? 0.3D : 0.6D)) {
            plan.fire.add(floor.above());
        }
    }

    /** Rim column: heap ejecta on the surface, scorching it where none lands. */
    private static void rimColumn(BlockGetter level, Plan plan, int x, int z, double u,
                                  double y0, double depth, double rimH, double jitter,
                                  double fireChance, RandomSource random) {
        // Search from 3 above the rim top down to 4 below the bowl depth.
        int sy = surface(level, x, z, Mth.floor(y0 + rimH) + 3, Mth.floor(y0 - depth) - 4, y0);
        // With no usable ground the column is skipped and draws no random numbers.
        if (sy == Integer.MIN_VALUE) { return; }
        // Height falls from rimH at the inner edge to 0 at the outer edge. With rimH 3 and u 0.5,
        // h ≈ 0.99 ± 0.175, so one block.
        double h = rimH * Math.pow(1.0D - u, 1.6D) + 0.35D * jitter;
        int n = Math.max(0, (int) Math.round(h));
        for (int k = 1; k <= n; k++) {
            plan.ejecta.add(new BlockPos(x, sy + k, z));
        }
        // Where no ejecta lands, the bare surface is scorched instead.
        if (n == 0) {
            plan.scorch.put(new BlockPos(x, sy, z), MeteorScorch.Zone.OUTER);
            plan.burn.add(new BlockPos(x, sy + 1, z));
        }
        if (random.nextDouble() < fireChance * 0.7D) {
            // Fire sits on top of the heap, or just above bare ground.
            plan.fire.add(new BlockPos(x, sy + n + 1, z));
        }
    }

    /** Outer band: scorch, burn and fire chances fade with distance from the rim. */
    private static void outerColumn(BlockGetter level, Plan plan, int x, int z, double u,
                                    double y0, double depth, double rimH, double fireChance, RandomSource random) {
        // Heat is 1 at the rim's outer edge and 0 at the scorch edge. The three chances below are
        // drawn independently.
        double heat = 1.0D - Mth.clamp(u, 0.0D, 1.0D);
        int sy = surface(level, x, z, Mth.floor(y0 + rimH) + 3, Mth.floor(y0 - depth) - 4, y0);
        if (sy == Integer.MIN_VALUE) { return; }
        if (random.nextDouble() < 0.9D * heat) {
            plan.scorch.put(new BlockPos(x, sy, z), MeteorScorch.Zone.OUTER);
        }
        if (random.nextDouble() < heat) {
            plan.burn.add(new BlockPos(x, sy + 1, z));
        }
        if (random.nextDouble() < fireChance * 0.5D * heat) {
            plan.fire.add(new BlockPos(x, sy + 1, z));
        }
    }

    /**
     * The ground cell of a column: among solid, non-leaf cells at or below {@code from} with a
     * non-ground cell directly above, the one whose top lies nearest the plane {@code y0}.
     * Returns {@link Integer#MIN_VALUE} if there is none, or if that nearest one lies under fluid.
     */
    static int surface(BlockGetter level, int x, int z, int from, int to, double y0) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, from, z);
        int best = Integer.MIN_VALUE;
        double bestGap = Double.MAX_VALUE;
        boolean openAbove = false;
        boolean wetAbove = false;
        for (int y = from + 1; y >= to; y--) {
            m.setY(y);
            boolean wet = !level.getFluidState(m).isEmpty();
            BlockState s = level.getBlockState(m);
            boolean ground = !wet && !s.isAir() && !s.is(BlockTags.LEAVES)
                    && !s.getCollisionShape(level, m).isEmpty();
            if (ground && openAbove) {
                // The scan starts one cell above from only to learn whether from itself is open.
                if (y <= from) {
                    // The gap is measured from the cell's top face to the plane.
                    double gap = Math.abs(y + 1 - y0);
                    // A strict comparison means ties keep the higher cell, which is found first.
                    if (gap < bestGap) {
                        bestGap = gap;
                        // bestGap is still recorded, so a farther dry cell cannot replace a
                        // nearest cell under fluid.
                        best = wetAbove ? Integer.MIN_VALUE : y;
                    }
                }
            }
            // Leaves, fluid, air and collisionless cells all count as open above the next cell.
            openAbove = !ground;
            wetAbove = wet;
        }
        return best;
    }
}
