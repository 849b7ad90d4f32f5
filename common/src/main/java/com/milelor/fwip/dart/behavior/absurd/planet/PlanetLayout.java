/*
 * Arranges a list of captured blocks, each with its offset from a cage centre, into a ball on a
 * cubic grid of cells with half-size n. Blocks are first sorted into ground, sea and feature
 * roles, and features are flood-filled into connected components. The ground and sea counts, plus
 * the volume of a central empty pocket, size the ball. Candidate cells are ranked by a
 * noise-warped radius: the lowest become ground, the nearest free cells become sea, and ground
 * blocks are then matched to cells layer by layer by comparing directions. Remaining features
 * stand on surface sites, either rigidly as structures or one at a time. The cellRole and cellOf
 * arrays are shared by every placement helper, so the order ground, sea, wet plants, fluids,
 * structures, singles matters: each stage may only take cells still marked empty by the ones
 * before it.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Lays the caged blocks out on a voxel globe. Pure computation, no world access.
 *
 * <ul>
 *   <li>a pocket is cut at the centre;</li>
 *   <li>terrain becomes the ball, fluid sources become the sea, everything else stands on the
 *       surface;</li>
 *   <li>every block is rotated to sit upright on its shell;</li>
 *   <li>every emitted index is a block the cage already held &mdash; no state is invented, what was
 *       caged is re-positioned.</li>
 * </ul>
 *
 * Ground blocks are permuted only within a layer of the same material class, matched by angular
 * wrap.
 */
public final class PlanetLayout {

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private PlanetLayout() {
    }

    /** A caged block with its captured state and its offset from the cage centre. */
    public record Lifted(BlockPos pos, BlockState state, @Nullable CompoundTag blockEntity, double dx, double dy, double dz) {
    }

    /** Layout parameters. */
    public record Params(double scale, double relief, double pocketMargin, int skyHeight, long seed) {
        /**
         * pocketMargin 0 makes the pocket exactly the caller's half sizes. relief 1.5 is later
         * capped at a fifth of the ball radius, and skyHeight 24 is the minimum headroom added to
         * the grid half-size above the ball.
         */
        public static Params defaults() {
            return new Params(0.0125, 1.5, 0.0, 24, 1234L);
        }
    }

    /** A layout result: the captured blocks, each to be given a world position and a rotation. */
    public record Result(List<PlanetBlock> blocks, double cell, int n, double ballRadius, int[] buildOrder, int surfaceStart) {
        /** Outer radius: largest cell radius plus half a block, scaled by the cell size. */
        public double physicalRadius() {
            // Converts from cell units to physical units. For example, ballRadius 10 and cell
            // 0.0125 give 10.5 × 0.0125 = 0.13125.
            return (ballRadius + 0.5) * cell;
        }
    }

    // ----------------------------------------------------------------- pure helpers

    /** The dominant axis direction pointing away from the centre. */
    public static Direction outward(int x, int y, int z) {
        // On a tie the Y axis wins, then X over Z. So (2,2,1) gives UP, (3,1,3) gives EAST, and
        // the origin (0,0,0) gives UP.
        int ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Coarse material class; ground blocks are only permuted within one class. */
    static int materialClass(BlockState s) {
        // Checks run top-down and the first match wins, so the result is always 0 to 4 with 4 as
        // the catch-all. The value only matters as a sort key grouping ground blocks in build,
        // where class 0 (sand, gravel, clay) sorts first.
        if (s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(Blocks.SUSPICIOUS_GRAVEL) || s.is(Blocks.CLAY)) return 0;
        if (s.is(BlockTags.GRASS_BLOCKS) || s.is(BlockTags.MOSS_BLOCKS) || s.is(Blocks.DIRT_PATH)
                || s.is(Blocks.FARMLAND) || s.is(BlockTags.SNOW) || s.is(BlockTags.NYLIUM)) return 1;
        if (s.is(BlockTags.DIRT) || s.is(BlockTags.MUD) || s.is(Blocks.PACKED_MUD)
                || s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL)) return 2;
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(BlockTags.TERRACOTTA)) return 3;
        return 4;
    }

    /** A block that is part of a plant, carpet or snow. */
    public static boolean isCover(BlockState s) {
        Block b = s.getBlock();
        return b instanceof VegetationBlock || b instanceof CarpetBlock
                || b instanceof SnowLayerBlock || b instanceof MossyCarpetBlock;
    }

    /** A full cube, measured on its shape so a slab or an anvil is not mistaken for one. */
    public static boolean isWholeBlock(BlockState s) {
        // The shape is read against an empty world at the origin. A state whose shape lookup
        // throws without real world context is treated as not whole.
        VoxelShape shape;
        try {
            shape = s.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException e) {
            return false;
        }
        if (shape.isEmpty()) return false;
        // A one-element array lets the box visitor lambda accumulate into a local.
        double[] volume = {0};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> volume[0] += (x1 - x0) * (y1 - y0) * (z1 - z0));
        // Sums box volumes inside the unit cube. A full cube gives 1.0 and passes, while a bottom
        // slab gives 0.5 and fails the 0.8 threshold.
        return volume[0] > 0.8;
    }

    // ----------------------------------------------------------------- block roles

    private static final int GROUND = 0, SEA = 1, FEATURE = 2;

    // ----------------------------------------------------------------- grid cell roles

    private static final int C_EMPTY = 0, C_SOLID = 1, C_SEA = 2, C_SKY = 3, C_PLANT = 4;

    // ----------------------------------------------------------------- layout

    /**
     * @param lifted         captured blocks with their offsets from the cage centre
     * @param halfWidth      half width of the central pocket
     * @param halfHeight     half height of the central pocket
     * @param p              layout parameters
     * @param isOuterTerrain whether a state should become ground
     */
    public static Result build(List<Lifted> lifted, double halfWidth, double halfHeight,
                               Params p, Predicate<BlockState> isOuterTerrain) {
        // The steps below run in a fixed order: classify, group features, rank column depth, fold
        // oversized structures into ground, size and carve the grid, choose ground and sea cells,
        // then assign blocks and compute the build order.
        final int count = lifted.size();
        final double s = p.scale();

        // ---- index blocks by position
        Long2IntOpenHashMap at = new Long2IntOpenHashMap();
        // -1 marks a position with no captured block. If two entries share a position, the later
        // index overwrites the earlier one here.
        at.defaultReturnValue(-1);
        for (int i = 0; i < count; i++) at.put(lifted.get(i).pos().asLong(), i);

        // 0 ground, 1 sea, 2 feature.
        int[] role = new int[count];
        // kind runs parallel to role and is handed to PlanetBlock: 0 ground, 1 sea, 2 cover, 3 any
        // other feature.
        byte[] kind = new byte[count];
        for (int i = 0; i < count; i++) {
            BlockState st = lifted.get(i).state();
            // Source liquids are tested first, so the terrain predicate never sees them. Flowing
            // liquid falls through to the other branches.
            if (st.getBlock() instanceof LiquidBlock && st.getFluidState().isSource()) {
                role[i] = SEA;
                kind[i] = 1;
            } else if (isOuterTerrain.test(st) && !st.hasBlockEntity()) {
                role[i] = GROUND;
                kind[i] = 0;
            } else {
                role[i] = FEATURE;
                kind[i] = isCover(st) ? (byte) 2 : (byte) 3;
            }
        }

        // ---- group features into structures
        int[] comp = new int[count];
        // -1 marks a feature not yet assigned to a component.
        Arrays.fill(comp, -1);
        List<IntArrayList> comps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A breadth-first flood fill starts from each feature not yet assigned. Ground and sea
            // blocks never join a component.
            if (role[i] != FEATURE || comp[i] >= 0) continue;
            IntArrayList members = new IntArrayList();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            // The component id is set when a block is enqueued, not when it is polled, so no block
            // can be queued twice.
            comp[i] = comps.size();
            queue.add(i);
            while (!queue.isEmpty()) {
                int a = queue.poll();
                members.add(a);
                BlockPos pa = lifted.get(a).pos();
                for (Direction d : Direction.values()) {
                    int b = at.get(pa.relative(d).asLong());
                    // Only captured feature neighbours that are still unassigned are considered.
                    // The six face directions are the only links.
                    if (b < 0 || role[b] != FEATURE || comp[b] >= 0) continue;
                    if (joined(lifted.get(a).state(), lifted.get(b).state(), d)) {
                        comp[b] = comps.size();
                        queue.add(b);
                    }
                }
            }
            // The list index of each component equals the id stored in comp for its members.
            comps.add(members);
        }

        // ---- depth: rank of each non-feature block in its column, counted from the top
        int[] depth = new int[count];
        Long2IntOpenHashMap colTop = new Long2IntOpenHashMap();
        colTop.defaultReturnValue(Integer.MIN_VALUE);
        for (int i = 0; i < count; i++) {
            if (role[i] == FEATURE) continue;
            BlockPos pos = lifted.get(i).pos();
            // The column key packs x and z with y fixed at 0.
            long col = BlockPos.asLong(pos.getX(), 0, pos.getZ());
            colTop.put(col, Math.max(colTop.get(col), pos.getY()));
        }
        // seen counts how many non-feature blocks of each column have already been ranked.
        Long2IntOpenHashMap seen = new Long2IntOpenHashMap();
        // top of each column down; rank 0 is the top, so it is the surface
        Integer[] byHeight = new Integer[count];
        for (int i = 0; i < count; i++) byHeight[i] = i;
        // Indices are sorted by descending y. Object sorting is stable, so equal heights keep
        // index order.
        java.util.Arrays.sort(byHeight, java.util.Comparator.comparingInt(i -> -lifted.get(i).pos().getY()));
        // For example, a column holding ground at y=5, 4 and 2 gives depths 0, 1 and 2; the gap at
        // y=3 does not count. Features are skipped, so ground under a tree trunk still ranks 0.
        for (int i : byHeight) {
            if (role[i] == FEATURE) continue;
            BlockPos pos = lifted.get(i).pos();
            long col = BlockPos.asLong(pos.getX(), 0, pos.getZ());
            depth[i] = seen.getOrDefault(col, 0);
            seen.put(col, depth[i] + 1);
        }

        // ---- a multi-block structure whose longest side exceeds 1.2x the radius of the ball
        // ---- (and at least 3) is folded into the ground: its whole blocks become terrain.
        int groundCount = 0, seaCount = 0, underwater = 0;
        // These counts cover only the initial ground and sea roles. Folded structure blocks are
        // added to groundCount below.
        for (int i = 0; i < count; i++) {
            if (role[i] == GROUND) groundCount++;
            if (role[i] == SEA) seaCount++;
        }
        // r0 is the radius of a sphere whose volume equals the ground plus sea count. For example,
        // 1000 blocks give cbrt(3000 / 4π) ≈ 6.2. The max with 1 keeps the radius positive when
        // there is nothing to count.
        double r0 = Math.cbrt(3.0 * Math.max(1, groundCount + seaCount) / (4.0 * Math.PI));
        boolean[] merged = new boolean[comps.size()];
        for (int c = 0; c < comps.size(); c++) {
            IntArrayList m = comps.get(c);
            // A single-block component is never folded, whatever its size.
            if (m.size() < 2) continue;
            int[] ext = extent(m, lifted);
            int big = Math.max(ext[0], Math.max(ext[1], ext[2]));
            // extent returns max minus min, so the span counts gaps between blocks, not blocks.
            // With r0 ≈ 6.2 the threshold is 7.44, so a side spanning 8 (nine blocks long) folds.
            // With r0 below 2.5 the floor of 3 applies.
            if (big > Math.max(3.0, r0 * 1.2)) {
                merged[c] = true;
                for (int k = 0; k < m.size(); k++) {
                    int i = m.getInt(k);
                    // Only full cubes without block entities become ground. The component's other
                    // members keep the feature role and are still placed with the component later.
                    if (!isWholeBlock(lifted.get(i).state()) || lifted.get(i).state().hasBlockEntity()) continue;
                    role[i] = GROUND;
                    kind[i] = 0;
                    // Folded blocks get depth 0, so the layer matching treats them as surface
                    // material.
                    depth[i] = 0;
                    groundCount++;
                }
            }
        }

        // Single waterlogged features (kelp, seagrass) go into the sea when there is one.
        boolean[] wet = new boolean[count];
        for (int i = 0; i < count; i++) {
            // Only singleton features qualify, and only when some sea block exists. Otherwise a
            // water-holding feature stands on land like any other single.
            if (role[i] != FEATURE || comps.get(comp[i]).size() != 1 || seaCount == 0) continue;
            // Water kelp, seagrass or any waterlogged single counts. Each one adds one to the
            // cells the sea must provide.
            if (lifted.get(i).state().getFluidState().is(FluidTags.WATER)) {
                wet[i] = true;
                underwater++;
            }
        }

        // ---- the central pocket, margin included
        double phw = Math.max(0, halfWidth + p.pocketMargin());
        double phh = Math.max(0, halfHeight + p.pocketMargin());
        int pocketCells = 0;
        // pw and ph bound the largest coordinate that can pass inPocket, which accepts |x| when
        // |x| - 0.5 is below the half width.
        int pw = (int) Math.ceil(phw + 0.5);
        int ph = (int) Math.ceil(phh + 0.5);
        for (int x = -pw; x <= pw; x++)
            for (int y = -ph; y <= ph; y++)
                for (int z = -pw; z <= pw; z++)
                    if (inPocket(x, y, z, phw, phh)) pocketCells++;

        // Wet plants are counted with the ball because they will occupy sea cells.
        int ballCount = groundCount + seaCount + underwater;
        // The ball radius is sized for the blocks plus the hollow pocket, so carving the pocket
        // out does not leave too little room.
        double rBall = Math.cbrt(3.0 * Math.max(1, ballCount + pocketCells) / (4.0 * Math.PI));

        // the relief is capped at a fifth of the ball radius
        double relief = Math.max(0.0, Math.min(p.relief(), rBall * 0.2));

        // ---- grid size: room for the ball, the pocket and the largest standing structure
        int maxExtent = 0;
        // maxExtent is the block count along the longest side of the biggest standing structure.
        // Folded and single-block components are skipped because they do not stand above the
        // surface.
        for (int c = 0; c < comps.size(); c++) {
            if (merged[c] || comps.get(c).size() < 2) continue;
            int[] e = extent(comps.get(c), lifted);
            maxExtent = Math.max(maxExtent, Math.max(e[0], Math.max(e[1], e[2])) + 1);
        }
        // Distance from the centre to the pocket's corner (hw, hh, hw). This keeps the first
        // candidate radius outside the carved box.
        double cornerPocket = Math.sqrt(2.0 * phw * phw + phh * phh);
        // For example, rBall 8 and a corner at 1.0 give max(8, 2.5) + 1.5 + 3 = 12.5, rounded up
        // to 13.
        int rCand = (int) Math.ceil(Math.max(rBall, cornerPocket + 1.5) + relief + 3.0);
        // Continuing the example, skyHeight 24 beats a structure of extent 10 + 2, so n = 13 + 24
        // + 2 = 39 and dim = 79, unless PlanetGrid.MAX_HALF is smaller.
        int n = Math.min(PlanetGrid.MAX_HALF, rCand + Math.max(p.skyHeight(), maxExtent + 2) + 2);
        int dim = 2 * n + 1;

        // ---- flat grid
        int[] cellOf = new int[dim * dim * dim];   // block index + 1
        // New bytes are 0, which is C_EMPTY, so the whole grid starts free.
        byte[] cellRole = new byte[dim * dim * dim];
        // Pocket cells are marked sky so ground, sea and feature placement, which all look for
        // specific roles, never use them. inGrid guards the case where a capped n is smaller than
        // the pocket.
        for (int x = -pw; x <= pw; x++)
            for (int y = -ph; y <= ph; y++)
                for (int z = -pw; z <= pw; z++)
                    if (inPocket(x, y, z, phw, phh) && inGrid(x, y, z, n))
                        cellRole[idx(x, y, z, n, dim)] = (byte) C_SKY;

        // The same seed always yields the same relief, so layouts are reproducible.
        SphereNoise noise = new SphereNoise(p.seed());
        IntArrayList cand = new IntArrayList();
        {
            // Grow the candidate set until it can hold every ground and sea block;
            // carving the pocket away may cost more room than the first radius gives.
            for (;;) {
                cand.clear();
                // The radius can never reach the grid edge, so every candidate cell keeps its six
                // neighbours inside the grid.
                int rc = Math.min(n - 1, rCand);
                for (int x = -rc; x <= rc; x++)
                    for (int y = -rc; y <= rc; y++)
                        for (int z = -rc; z <= rc; z++) {
                            int d2 = x * x + y * y + z * z;
                            if (d2 > rc * rc) continue;
                            int id = idx(x, y, z, n, dim);
                            if (cellRole[id] != C_SKY) cand.add(id);
                        }
                // Eight spare cells are demanded beyond the ball count. The loop also ends once
                // the radius reaches n - 1, in which case there may be fewer candidates than
                // blocks.
                if (cand.size() >= ballCount + 8 || rCand >= n - 1) break;
                rCand += 2;
            }

            // Sort cells by relief-warped radius; the lowest keys become ground.
            double[] key = new double[cand.size()];
            for (int k = 0; k < cand.size(); k++) {
                int id = cand.getInt(k);
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                double r = Math.sqrt(x * x + y * y + z * z);
                // The key is the radius pulled in by up to the relief in directions where the
                // noise is positive. For example, r = 7, relief 1.5 and noise 0.4 give 6.4, so
                // that direction fills earlier and rises higher. The centre cell has no direction
                // and keeps key 0.
                key[k] = r - (r < 1e-9 ? 0 : relief * noise.at(x / r, y / r, z / r));
            }
            Integer[] candOrder = new Integer[cand.size()];
            for (int k = 0; k < candOrder.length; k++) candOrder[k] = k;
            // Ties break by cell index, which makes the cell choice deterministic.
            java.util.Arrays.sort(candOrder, (a, b) -> {
                int c = Double.compare(key[a], key[b]);
                return c != 0 ? c : Integer.compare(cand.getInt(a), cand.getInt(b));
            });

            // ---- take the lowest cells for the ground
            int[] groundCells = new int[Math.min(groundCount, candOrder.length)];
            for (int k = 0; k < groundCells.length; k++) {
                int id = cand.getInt(candOrder[k]);
                groundCells[k] = id;
                cellRole[id] = C_SOLID;
            }

            // ---- the sea takes the free cells nearest the centre, preferring those not facing the ground
            int seaNeed = seaCount + underwater;
            IntArrayList seaCells = new IntArrayList();
            if (seaNeed > 0) {
                // The search radius covers the volume of the ball, pocket and sea together, plus
                // the relief and a margin of 4 cells.
                int rs = Math.min(n - 1, (int) Math.ceil(
                        Math.cbrt(3.0 * (ballCount + pocketCells + seaNeed) / (4.0 * Math.PI)) + relief + 4));
                IntArrayList free = new IntArrayList();
                for (int x = -rs; x <= rs; x++)
                    for (int y = -rs; y <= rs; y++)
                        for (int z = -rs; z <= rs; z++) {
                            if (x * x + y * y + z * z > rs * rs) continue;
                            int id = idx(x, y, z, n, dim);
                            // Only cells still empty qualify, so ground cells and the pocket are
                            // never flooded.
                            if (cellRole[id] == C_EMPTY) free.add(id);
                        }
                // nearest the centre first, ties by cell index
                int[] byRadius = free.toIntArray();
                Integer[] boxed = new Integer[byRadius.length];
                for (int k = 0; k < boxed.length; k++) boxed[k] = byRadius[k];
                // The sort puts the cells nearest the centre first, with ties by index, so the sea
                // fills hollows outward from the middle.
                java.util.Arrays.sort(boxed, (a, b) -> {
                    int c = Integer.compare(r2(a, n, dim), r2(b, n, dim));
                    return c != 0 ? c : Integer.compare(a, b);
                });
                for (int k = 0; k < boxed.length && seaCells.size() < seaNeed; k++) {
                    int id = boxed[k];
                    int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                    Direction o = outward(x, y, z);
                    int ox = x + o.getStepX(), oy = y + o.getStepY(), oz = z + o.getStepZ();
                    // If the outward neighbour is ground, the sea cell would sit under land. Such
                    // cells are deferred to the second pass.
                    if (inGrid(ox, oy, oz, n) && cellRole[idx(ox, oy, oz, n, dim)] == C_SOLID) continue; // faces the ground
                    seaCells.add(id);
                    cellRole[id] = C_SEA;
                }
                // Fallback: cells facing the ground are taken too if there are not enough others.
                for (int k = 0; k < boxed.length && seaCells.size() < seaNeed; k++) {
                    int id = boxed[k];
                    // The first pass already claimed some cells of this list, so the role is
                    // rechecked.
                    if (cellRole[id] != C_EMPTY) continue;
                    seaCells.add(id);
                    cellRole[id] = C_SEA;
                }
            }

            // ---- ball radius
            double ballRadius = 0;
            // Only ground and sea cells count toward the radius. Features above them are ignored,
            // so Result.physicalRadius describes the ball alone.
            for (int id : groundCells) ballRadius = Math.max(ballRadius, Math.sqrt(r2(id, n, dim)));
            for (int k = 0; k < seaCells.size(); k++)
                ballRadius = Math.max(ballRadius, Math.sqrt(r2(seaCells.getInt(k), n, dim)));

            // ---- ground depth and distance to the sea. Depth 0 is the surface.
            int[] cellDepth = new int[dim * dim * dim];
            java.util.Arrays.fill(cellDepth, Integer.MAX_VALUE);
            ArrayDeque<Integer> bfs = new ArrayDeque<>();
            // A ground cell is surface when a neighbour farther from the centre is neither ground
            // nor pocket, so sea above land counts as open. For example, (0,5,0) with an empty
            // (0,6,0) has 25 < 36 and gets depth 0. A cell facing only the pocket does not.
            for (int id : groundCells) {
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                int r2 = x * x + y * y + z * z;
                for (Direction d : Direction.values()) {
                    int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                    if (!inGrid(nx, ny, nz, n)) continue;
                    int nid = idx(nx, ny, nz, n, dim);
                    if (cellRole[nid] == C_SOLID || cellRole[nid] == C_SKY) continue;
                    if (nx * nx + ny * ny + nz * nz > r2) { cellDepth[id] = 0; bfs.add(id); break; }
                }
            }
            // Depth spreads through ground cells by face steps. Each cell keeps the smallest step
            // count from any surface cell.
            while (!bfs.isEmpty()) {
                int id = bfs.poll();
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                for (Direction d : Direction.values()) {
                    int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                    if (!inGrid(nx, ny, nz, n)) continue;
                    int nid = idx(nx, ny, nz, n, dim);
                    if (cellRole[nid] == C_SOLID && cellDepth[nid] > cellDepth[id] + 1) {
                        cellDepth[nid] = cellDepth[id] + 1;
                        bfs.add(nid);
                    }
                }
            }
            // Ground cells sealed off from every surface get 1000, so they sort after all
            // reachable depths.
            for (int id : groundCells) {
                if (cellDepth[id] == Integer.MAX_VALUE) cellDepth[id] = 1000;
            }
            int[] shore = new int[dim * dim * dim];
            java.util.Arrays.fill(shore, Integer.MAX_VALUE);
            if (!seaCells.isEmpty()) {
                // shore distance: surface cells touching the sea start at 0
                for (int id : groundCells) {
                    // Only surface ground cells can be coast, and the distance spreads only across
                    // the surface.
                    if (cellDepth[id] != 0) continue;
                    int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                    for (Direction d : Direction.values()) {
                        int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                        if (inGrid(nx, ny, nz, n) && cellRole[idx(nx, ny, nz, n, dim)] == C_SEA) {
                            shore[id] = 0;
                            bfs.add(id);
                            break;
                        }
                    }
                }
                while (!bfs.isEmpty()) {
                    int id = bfs.poll();
                    int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                    // diagonal steps too, so the distance follows the surface around edges
                    for (int ddx = -1; ddx <= 1; ddx++)
                        for (int ddy = -1; ddy <= 1; ddy++)
                            for (int ddz = -1; ddz <= 1; ddz++) {
                                int nx = x + ddx, ny = y + ddy, nz = z + ddz;
                                if (!inGrid(nx, ny, nz, n)) continue;
                                int nid = idx(nx, ny, nz, n, dim);
                                // For example, a surface cell one diagonal step from a coast cell
                                // gets 1, where face steps alone would give 2.
                                if (cellRole[nid] == C_SOLID && cellDepth[nid] == 0 && shore[nid] > shore[id] + 1) {
                                    shore[nid] = shore[id] + 1;
                                    bfs.add(nid);
                                }
                            }
                }
            }

            // ---- largest horizontal reach of any caged block, used by the wrap
            double hFar = 0;
            // hFar is the largest horizontal distance of any captured block, features included. It
            // scales wrap so the farthest block maps to the bottom of the sphere.
            for (Lifted l : lifted) hFar = Math.max(hFar, Math.hypot(l.dx(), l.dz()));
            double hAll = hFar;
            List<PlanetBlock> blocks = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Lifted l = lifted.get(i);
                // One PlanetBlock is created per captured block, at the same index, so
                // blocks.get(i) always matches lifted.get(i).
                PlanetBlock b = new PlanetBlock(i, kind[i], l.state(), l.blockEntity(), l.pos());
                // Features get depth -1 because column rank was computed only for ground and sea.
                b.depth = role[i] == FEATURE ? -1 : depth[i];
                blocks.add(b);
            }

            // ---- ground assignment by angular wrap
            double[][] wrapDir = new double[count][];
            // Every block gets a wrap direction, because ground, wet plants, structures and
            // singles all steer by it.
            for (int i = 0; i < count; i++) wrapDir[i] = wrap(lifted.get(i), hAll);

            // Ground cells in fill order: by depth, then shore distance and radius on the surface,
            // outermost first below it.
            Integer[] groundOrder = new Integer[groundCells.length];
            // Ground blocks are also sorted with depth first, so blocks that topped their column
            // receive surface cells. A layer wider than the surface spills into the outermost
            // inner cells.
            for (int k = 0; k < groundOrder.length; k++) groundOrder[k] = groundCells[k];
            final boolean hasSea = !seaCells.isEmpty();
            java.util.Arrays.sort(groundOrder, (a, b) -> {
                int c = Integer.compare(cellDepth[a], cellDepth[b]);
                if (c != 0) return c;
                if (cellDepth[a] == 0) {
                    // the surface: coast first, then lowest first
                    if (hasSea) {
                        c = Integer.compare(shore[a], shore[b]);
                        if (c != 0) return c;
                    }
                    c = Double.compare(r2(a, n, dim), r2(b, n, dim));
                    if (c != 0) return c;
                } else {
                    // below the surface: outermost first
                    c = Integer.compare(r2(b, n, dim), r2(a, n, dim));
                    if (c != 0) return c;
                }
                return Integer.compare(a, b);
            });

            // Assignment runs layer by layer: ground blocks of the same depth and material class
            // take consecutive cells, each matched by wrap direction.
            List<Integer> groundBlocks = new ArrayList<>();
            for (int i = 0; i < count; i++) if (role[i] == GROUND) groundBlocks.add(i);
            int[] cls = new int[count];
            for (int i : groundBlocks) cls[i] = materialClass(lifted.get(i).state());
            // This order keeps each run of equal depth and class contiguous, and orders blocks
            // within a run from the cage centre outward. That is the order in which match lets
            // them choose cells.
            groundBlocks.sort(Comparator.comparingInt((Integer i) -> depth[i])
                    .thenComparingInt(i -> cls[i])
                    .thenComparingDouble(i -> wrapKey(lifted.get(i), hAll))
                    .thenComparingInt(i -> i));
            int cursor = 0;
            // Each run takes the next consecutive slice of the fill order. For example, 30 depth-0
            // sand then 50 depth-0 grass take slices 0–29 and 30–79. With a sea, the surface slice
            // starts at the coast, so class 0 lands on the shore first.
            for (int g = 0; g < groundBlocks.size(); ) {
                int start = g;
                int d0 = depth[groundBlocks.get(g)], c0 = cls[groundBlocks.get(g)];
                while (g < groundBlocks.size() && depth[groundBlocks.get(g)] == d0 && cls[groundBlocks.get(g)] == c0) g++;
                // Once the cells run out, size drops to 0 and the remaining blocks receive no
                // cell.
                int size = Math.min(g - start, groundOrder.length - cursor);
                match(groundBlocks.subList(start, start + size), groundOrder, cursor, size,
                        wrapDir, blocks, cellOf, n, dim);
                cursor += size;
            }
            for (int id : groundCells) {
                int o = cellOf[id] - 1;
                // Ground cells left without a block are skipped. Each placed ground block is
                // turned so its top faces the dominant outward axis of its cell.
                if (o >= 0) {
                    PlanetBlock b = blocks.get(o);
                    b.rot = PlanetRotations.up(outward(b.x, b.y, b.z));
                }
            }

            // ---- the sea: wet plants first, then lava, then water into the remaining sea cells
            if (hasSea) {
                List<Integer> lava = new ArrayList<>(), water = new ArrayList<>();
                List<Integer> wetPlants = new ArrayList<>();
                // Sea blocks are split by fluid. Wet singletons are collected separately, and all
                // other features are ignored here.
                for (int i = 0; i < count; i++) if (role[i] == SEA)
                    (lifted.get(i).state().getFluidState().is(FluidTags.LAVA) ? lava : water).add(i);
                else if (wet[i]) wetPlants.add(i);
                int[] sea = seaCells.toIntArray();
                boolean[] taken = new boolean[sea.length];
                // A wet plant takes a sea cell resting on the ground, closest to its wrap direction.
                for (int i : wetPlants) {
                    // -3 is below any cosine, so the first acceptable cell always wins.
                    int best = -1; double bestDot = -3;
                    for (int k = 0; k < sea.length; k++) {
                        if (taken[k]) continue;
                        int x = xOf(sea[k], n, dim), y = yOf(sea[k], n, dim), z = zOf(sea[k], n, dim);
                        Direction o = outward(x, y, z);
                        // The neighbour one step inward must be ground, so the plant rests on the
                        // sea floor.
                        int ux = x - o.getStepX(), uy = y - o.getStepY(), uz = z - o.getStepZ();
                        if (!inGrid(ux, uy, uz, n) || cellRole[idx(ux, uy, uz, n, dim)] != C_SOLID) continue;
                        double dot = dirDot(x, y, z, wrapDir[i]);
                        if (dot > bestDot) { bestDot = dot; best = k; }
                    }
                    // With no free sea cell on the floor, the first untaken sea cell is used
                    // regardless of direction.
                    if (best < 0) for (int k = 0; k < sea.length; k++) if (!taken[k]) { best = k; break; }
                    if (best < 0) continue; // no sea cell left
                    taken[best] = true;
                    PlanetBlock b = blocks.get(i);
                    setCell(b, sea[best], cellOf, n, dim);
                    Direction o = outward(b.x, b.y, b.z);
                    Direction support = PlanetSupport.supportOf(b.state);
                    // A block with a support side is turned so that side points inward. The third
                    // argument is NORTH when the outward axis is vertical and UP otherwise, so the
                    // reference never lies along the outward axis.
                    b.rot = support != null
                            ? PlanetRotations.taking(support, o.getOpposite(),
                                    o.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP)
                            : PlanetRotations.up(o);
                    // the cell now holds the plant
                    cellRole[sea[best]] = C_PLANT;
                }
                int li = 0, wi = 0;
                // Free sea cells are still in radius order, so lava takes the innermost ones. For
                // example, 3 lava and 10 water with 15 free cells fill cells 0–2 with lava and
                // 3–12 with water, leaving 2 cells marked sea but holding no block.
                for (int k = 0; k < sea.length; k++) {
                    if (taken[k]) continue;
                    int i;
                    if (li < lava.size()) i = lava.get(li++);
                    else if (wi < water.size()) i = water.get(wi++);
                    else break;
                    PlanetBlock b = blocks.get(i);
                    setCell(b, sea[k], cellOf, n, dim);
                    // Fluids keep rotation 0.
                    b.rot = 0;
                }
            }

            // ---- joined features are placed as rigid structures, the rest as singles
            List<Integer> singles = new ArrayList<>();
            List<int[]> structureOrder = new ArrayList<>();
            for (int c = 0; c < comps.size(); c++) {
                IntArrayList m = comps.get(c);
                IntArrayList standing = new IntArrayList();
                // Folded ground members and wet plants are already placed, so only the remaining
                // feature members still need a spot.
                for (int k = 0; k < m.size(); k++) if (role[m.getInt(k)] == FEATURE && !wet[m.getInt(k)]) standing.add(m.getInt(k));
                if (standing.isEmpty()) continue;
                // A component reduced to one standing block is handled as a single.
                if (standing.size() == 1) { singles.add(standing.getInt(0)); continue; }
                int[] placed = placeStructure(standing, lifted, blocks, wrapDir, cellRole, cellDepth,
                        groundCells, cellOf, n, dim, hAll);
                if (placed != null) structureOrder.add(placed);
                else for (int k = 0; k < standing.size(); k++) singles.add(standing.getInt(k));
            }

            // Singles are sorted from the cage centre outward, so blocks near the centre choose
            // surface sites first.
            singles.sort(Comparator.comparingDouble((Integer i) -> wrapKey(lifted.get(i), hAll))
                    .thenComparingInt(i -> i));
            for (int i : singles) {
                Lifted l = lifted.get(i);
                // Index of the captured block directly beneath this one in the cage, or -1 if
                // there is none.
                int below = at.get(l.pos().below().asLong());
                // Lily pads, and non-cube blocks that stood on water, are placed on the sea.
                boolean onWater = (l.state().getBlock() instanceof LilyPadBlock)
                        || (below >= 0 && lifted.get(below).state().getFluidState().is(FluidTags.WATER)
                        && !isWholeBlock(l.state()));
                placeSingle(blocks.get(i), wrapDir[i], onWater, cellRole, cellDepth,
                        groundCells, seaCells, cellOf, n, dim);
            }

            // ---- build order: inner ground outward, surface, sea, structures, then singles
            IntArrayList order = new IntArrayList(count);
            List<Integer> inner = new ArrayList<>(), surface = new ArrayList<>(), seas = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                PlanetBlock b = blocks.get(i);
                if (role[i] == GROUND) {
                    // The split uses the depth of the cell each block landed in, not its column
                    // rank, so a block's build group depends on where it ended up.
                    int id = idx(b.x, b.y, b.z, n, dim);
                    (cellDepth[id] == 0 ? surface : inner).add(i);
                } else if (role[i] == SEA || wet[i]) seas.add(i);
            }
            // Inner ground is built in whole-radius shells from the centre outward, each shell
            // swept by angle around the vertical axis.
            inner.sort(Comparator.comparingInt((Integer i) -> (int) Math.floor(blocks.get(i).cellRadius()))
                    .thenComparingDouble(i -> Math.atan2(blocks.get(i).z, blocks.get(i).x))
                    .thenComparingInt(i -> i));
            for (int i : inner) order.add(i);
            // The caller receives the order index where surface ground begins.
            int surfaceStart = order.size();
            double hMax = hAll;
            // The key is hMax - h plus a fraction of a turn in [0,1), so outer blocks come first,
            // tracing a spiral. With hMax 10, a block at h 9.5 and angle 0 gets 0.5, ahead of one
            // at h 10 three quarters round, which gets 0.75.
            surface.sort(Comparator.comparingDouble((Integer i) -> spiralKey(lifted.get(i), hMax))
                    .thenComparingInt(i -> i));
            for (int i : surface) order.add(i);
            seas.sort(Comparator.comparingDouble((Integer i) -> blocks.get(i).cellRadius())
                    .thenComparingInt(i -> i));
            for (int i : seas) order.add(i);
            // Each structure's indices already come bottom-up from placeStructure, so supports are
            // built before what they carry.
            for (int[] st : structureOrder) for (int i : st) order.add(i);
            // Singles in spiral order, outermost ring first.
            List<Integer> standingSingles = new ArrayList<>(singles);
            standingSingles.sort(Comparator.comparingDouble((Integer i) -> spiralKey(lifted.get(i), hMax))
                    .thenComparingInt(i -> i));
            for (int i : standingSingles) order.add(i);
            boolean[] inOrder = new boolean[count];
            // Every index is checked once more, and any block not yet listed is appended, so the
            // build order lists each block exactly once.
            for (int k = 0; k < order.size(); k++) inOrder[order.getInt(k)] = true;
            for (int i = 0; i < count; i++) if (!inOrder[i]) order.add(i); // should be none

            // The cell size reported is the scale parameter.
            return new Result(blocks, s, n, ballRadius, order.toIntArray(), surfaceStart);
        }
    }

    // ----------------------------------------------------------------- structures

    /** Whether two neighbouring states are parts of one thing: the halves of a door or a bed,
     *  a block and what it supports, or two whole cubes. */
    static boolean joined(BlockState a, BlockState b, Direction d) {
        // Two vertical neighbours of the same block both carrying the door or plant half property
        // always join.
        if (a.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && b.is(a.getBlock())
                && d.getAxis() == Direction.Axis.Y) return true;
        // a bed is two blocks and must come down as one
        if (a.hasProperty(BlockStateProperties.BED_PART) && b.is(a.getBlock())
                && a.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction f = a.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Bed facing points from the foot toward the head, so the foot finds its other half in
            // the facing direction and the head finds it opposite.
            Direction toOther = a.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT ? f : f.getOpposite();
            if (toOther == d) return true;
        }
        Direction sa = PlanetSupport.supportOf(a), sb = PlanetSupport.supportOf(b);
        // They join when a's support side points at b or b's support side points back at a.
        // Swapping a and b with the opposite direction gives the same answer, so the relation is
        // symmetric.
        if (sa == d || sb == d.getOpposite()) return true;
        // otherwise only unsupported whole cubes that are not cover join
        return sa == null && sb == null && isWholeBlock(a) && isWholeBlock(b)
                && !isCover(a) && !isCover(b);
    }

    /** Span of a component along x, y and z. */
    private static int[] extent(IntArrayList m, List<Lifted> lifted) {
        // A single block gives spans of 0, and three in a row along x give 2.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (int k = 0; k < m.size(); k++) {
            BlockPos p = lifted.get(m.getInt(k)).pos();
            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
        }
        return new int[]{x1 - x0, y1 - y0, z1 - z0};
    }

    /** Places a structure rigidly; null when no site fits, and the caller frees the blocks.
     *  Translation and rotations only. */
    private static int @Nullable [] placeStructure(IntArrayList m, List<Lifted> lifted, List<PlanetBlock> blocks,
                                        double[][] wrapDir, byte[] cellRole, int[] cellDepth,
                                        int[] groundCells, int[] cellOf, int n, int dim, double hAll) {
        // The centroid is taken over the horizontal plane only.
        double mx = 0, mz = 0;
        int minY = Integer.MAX_VALUE;
        for (int k = 0; k < m.size(); k++) {
            BlockPos p = lifted.get(m.getInt(k)).pos();
            mx += p.getX(); mz += p.getZ(); minY = Math.min(minY, p.getY());
        }
        mx /= m.size(); mz /= m.size();
        // the anchor sits on the foundation, nearest the middle of it
        int anchor = -1; double bestD = Double.MAX_VALUE;
        // The anchor is the lowest-layer member nearest the horizontal centroid. On a tie the
        // first found is kept. The anchor lands exactly on the chosen site cell.
        for (int k = 0; k < m.size(); k++) {
            BlockPos p = lifted.get(m.getInt(k)).pos();
            if (p.getY() != minY) continue;
            double d = (p.getX() - mx) * (p.getX() - mx) + (p.getZ() - mz) * (p.getZ() - mz);
            if (d < bestD) { bestD = d; anchor = m.getInt(k); }
        }
        BlockPos ap = lifted.get(anchor).pos();
        double[] want = wrapDir[anchor];

        List<int[]> sites = new ArrayList<>();
        // A site is the empty cell just outward of a surface ground cell, stored with that outward
        // direction's ordinal.
        for (int id : groundCells) {
            if (cellDepth[id] != 0) continue;
            int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
            Direction o = outward(x, y, z);
            int ox = x + o.getStepX(), oy = y + o.getStepY(), oz = z + o.getStepZ();
            if (!inGrid(ox, oy, oz, n) || cellRole[idx(ox, oy, oz, n, dim)] != C_EMPTY) continue;
            sites.add(new int[]{ox, oy, oz, o.ordinal()});
        }
        // Sites are sorted by descending alignment with the anchor's wrap direction, and at most
        // 48 of the best are tried.
        sites.sort(Comparator.comparingDouble(st -> -dirDot(st[0], st[1], st[2], want)));
        int tries = Math.min(sites.size(), 48);
        for (int t = 0; t < tries; t++) {
            int[] st = sites.get(t);
            Direction o = Direction.values()[st[3]];
            int rot = PlanetRotations.up(o);
            boolean fits = true;
            int[] cells = new int[m.size()];
            for (int k = 0; k < m.size() && fits; k++) {
                BlockPos p = lifted.get(m.getInt(k)).pos();
                // Offsets from the anchor are rotated by the site's upright rotation and then
                // translated, so the cage's vertical axis follows the outward direction.
                int lx = p.getX() - ap.getX(), ly = p.getY() - ap.getY(), lz = p.getZ() - ap.getZ();
                int cx = st[0] + (int) PlanetRotations.rx(rot, lx, ly, lz);
                int cy = st[1] + (int) PlanetRotations.ry(rot, lx, ly, lz);
                int cz = st[2] + (int) PlanetRotations.rz(rot, lx, ly, lz);
                if (!inGrid(cx, cy, cz, n)) { fits = false; break; }
                int id = idx(cx, cy, cz, n, dim);
                // Any non-empty cell rejects the site: ground, sea, sky or a cell already taken by
                // a plant or structure.
                if (cellRole[id] != C_EMPTY) fits = false;
                cells[k] = id;
            }
            if (!fits) continue;
            for (int k = 0; k < m.size(); k++) {
                int i = m.getInt(k);
                PlanetBlock b = blocks.get(i);
                setCell(b, cells[k], cellOf, n, dim);
                b.rot = rot;
                // The plant role marks a cell as occupied, so later structures and singles avoid
                // it.
                cellRole[cells[k]] = C_PLANT;   // occupied
            }
            Integer[] bottomUp = new Integer[m.size()];
            for (int k = 0; k < bottomUp.length; k++) bottomUp[k] = m.getInt(k);
            // Sorted by original height, with ties by index.
            java.util.Arrays.sort(bottomUp, Comparator.comparingInt((Integer i) -> lifted.get(i).pos().getY())
                    .thenComparingInt(i -> i));
            int[] out = new int[bottomUp.length];
            for (int k = 0; k < out.length; k++) out[k] = bottomUp[k];
            return out; // a structure is built bottom-up
        }
        return null;
    }

    /** Places a single block on a free cell facing away from the ball.
     *  @param onWater whether the block should rest on a sea cell first */
    private static void placeSingle(PlanetBlock b, double[] want, boolean onWater,
                                    byte[] cellRole, int[] cellDepth, int[] groundCells,
                                    IntArrayList seaCells, int[] cellOf, int n, int dim) {
        int best = -1;
        double bestDot = -3;
        Direction bestOut = Direction.UP;
        // first look above the sea
        if (onWater) {
            // Candidates are the empty cells just outward of sea cells, so the block floats on the
            // sea surface.
            for (int k = 0; k < seaCells.size(); k++) {
                int id = seaCells.getInt(k);
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                Direction o = outward(x, y, z);
                int ox = x + o.getStepX(), oy = y + o.getStepY(), oz = z + o.getStepZ();
                if (!inGrid(ox, oy, oz, n) || cellRole[idx(ox, oy, oz, n, dim)] != C_EMPTY) continue;
                double dot = dirDot(ox, oy, oz, want);
                if (dot > bestDot) { bestDot = dot; best = idx(ox, oy, oz, n, dim); bestOut = o; }
            }
        }
        // Without a water spot, or when onWater is false, the search turns to empty cells above
        // surface ground. Candidates are scored the same way.
        if (best < 0) {
            for (int id : groundCells) {
                if (cellDepth[id] != 0) continue;
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                Direction o = outward(x, y, z);
                int ox = x + o.getStepX(), oy = y + o.getStepY(), oz = z + o.getStepZ();
                if (!inGrid(ox, oy, oz, n) || cellRole[idx(ox, oy, oz, n, dim)] != C_EMPTY) continue;
                double dot = dirDot(ox, oy, oz, want);
                if (dot > bestDot) { bestDot = dot; best = idx(ox, oy, oz, n, dim); bestOut = o; }
            }
        }
        if (best < 0) {
            // no open surface cell: take any free cell touching something placed, low and near the wanted direction
            double bestR = Double.MAX_VALUE;
            // The last resort scans the whole grid for an empty cell next to any placed cell, sky
            // excluded. The cost is squared radius minus half the cosine. For example, r² 100 with
            // cosine 1 gives 99.5, so a low cell nearly always wins over a well-aligned one.
            for (int id = 0; id < cellRole.length; id++) {
                if (cellRole[id] != C_EMPTY) continue;
                int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
                boolean touches = false;
                for (Direction d : Direction.values()) {
                    int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                    if (inGrid(nx, ny, nz, n) && cellRole[idx(nx, ny, nz, n, dim)] != C_EMPTY
                            && cellRole[idx(nx, ny, nz, n, dim)] != C_SKY) touches = true;
                }
                if (!touches) continue;
                double r = r2(id, n, dim) - dirDot(x, y, z, want) * 0.5;
                if (r < bestR) { bestR = r; best = id; bestOut = outward(x, y, z); }
            }
        }
        // With no free cell anywhere, the block is left without a cell.
        if (best < 0) return;
        setCell(b, best, cellOf, n, dim);
        cellRole[best] = C_PLANT;   // occupied
        Direction support = PlanetSupport.supportOf(b.state);
        b.rot = support != null
                ? PlanetRotations.taking(support, bestOut.getOpposite(),
                    bestOut.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP)
                : PlanetRotations.up(bestOut);
    }

    // ----------------------------------------------------------------- shell matching

    private static void match(List<Integer> group, Integer[] cellsInOrder, int from, int size,
                              double[][] wrapDir, List<PlanetBlock> blocks, int[] cellOf, int n, int dim) {
        // Greedy: each block takes the unused cell whose direction best matches its wrap direction.
        if (size <= 0) return;
        // The slice of fill order reserved for this group, with each cell's unit direction from
        // the centre.
        int[] cells = new int[size];
        double[][] dirs = new double[size][3];
        for (int k = 0; k < size; k++) {
            cells[k] = cellsInOrder[from + k];
            int x = xOf(cells[k], n, dim), y = yOf(cells[k], n, dim), z = zOf(cells[k], n, dim);
            double l = Math.sqrt(x * x + y * y + z * z);
            if (l > 1e-9) { dirs[k][0] = x / l; dirs[k][1] = y / l; dirs[k][2] = z / l; }
            else dirs[k][1] = 1;
        }
        boolean[] used = new boolean[size];
        // Greedy in group order: earlier blocks pick their best cell first, and later ones take
        // what remains. best is always found because the group never has more blocks than size.
        for (int g = 0; g < group.size() && g < size; g++) {
            int i = group.get(g);
            double[] w = wrapDir[i];
            int best = -1;
            double bestDot = -3;
            for (int k = 0; k < size; k++) {
                if (used[k]) continue;
                double d = dirs[k][0] * w[0] + dirs[k][1] * w[1] + dirs[k][2] * w[2];
                if (d > bestDot) { bestDot = d; best = k; }
            }
            used[best] = true;
            setCell(blocks.get(i), cells[best], cellOf, n, dim);
        }
    }

    private static void setCell(PlanetBlock b, int id, int[] cellOf, int n, int dim) {
        // Stored as index plus one so that zero keeps meaning empty.
        cellOf[id] = b.index + 1;
        b.x = xOf(id, n, dim);
        b.y = yOf(id, n, dim);
        b.z = zOf(id, n, dim);
    }

    // ----------------------------------------------------------------- pocket

    static boolean inPocket(int x, int y, int z, double hw, double hh) {
        // The test is strict, so for hw = 1 cell |x| = 1 passes (0.5 < 1) while |x| = 2 fails
        // (1.5).
        return (Math.abs(x) - 0.5) < hw && (Math.abs(y) - 0.5) < hh && (Math.abs(z) - 0.5) < hw;
    }

    // ----------------------------------------------------------------- grid

    private static boolean inGrid(int x, int y, int z, int n) {
        // Coordinates run from -n to n inclusive on each axis.
        return x >= -n && x <= n && y >= -n && y <= n && z >= -n && z <= n;
    }

    private static int idx(int x, int y, int z, int n, int dim) {
        // x is the slowest axis and z the fastest. With n = 1 and dim = 3, the centre (0,0,0) maps
        // to (1·3 + 1)·3 + 1 = 13.
        return ((x + n) * dim + (y + n)) * dim + (z + n);
    }

    private static int xOf(int id, int n, int dim) {
        // Inverse of idx: 13 / 9 = 1, minus n gives x = 0.
        return id / (dim * dim) - n;
    }

    private static int yOf(int id, int n, int dim) {
        // (13 / 3) % 3 = 1, minus n gives y = 0.
        return (id / dim) % dim - n;
    }

    private static int zOf(int id, int n, int dim) {
        // 13 % 3 = 1, minus n gives z = 0.
        return id % dim - n;
    }

    private static int r2(int id, int n, int dim) {
        int x = xOf(id, n, dim), y = yOf(id, n, dim), z = zOf(id, n, dim);
        return x * x + y * y + z * z;
    }

    // ----------------------------------------------------------------- wrap

    private static double dirDot(int x, int y, int z, double[] w) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // Cosine between the cell's direction from the centre and a unit vector. At the centre it
        // returns w's y component, as if the cell pointed up.
        return l < 1e-9 ? w[1] : (x * w[0] + y * w[1] + z * w[2]) / l;
    }

    /** Maps a block's horizontal offset to a direction on the sphere: the centre goes to the top,
     *  the farthest reach to the bottom. */
    static double[] wrap(Lifted l, double hMax) {
        double h = Math.sqrt(l.dx() * l.dx() + l.dz() * l.dz());
        // f is the reach as a fraction of the largest reach, clamped to 1. When every block sits
        // at the centre, every direction is the top.
        double f = hMax <= 1e-6 ? 0.0 : Math.min(1.0, h / hMax);
        // cos θ = 1 - 2f² keeps areas proportional: the disc inside reach f, a fraction f² of the
        // whole, maps to a cap covering f² of the sphere. f = 0 gives the top, f ≈ 0.707 gives the
        // equator and f = 1 gives the bottom.
        double theta = Math.acos(1.0 - 2.0 * f * f);
        double phi = Math.atan2(l.dz(), l.dx());
        // The azimuth is kept from the cage offset, and the result is a unit vector with y
        // pointing up.
        return new double[]{Math.sin(theta) * Math.cos(phi), Math.cos(theta), Math.sin(theta) * Math.sin(phi)};
    }

    private static double wrapKey(Lifted l, double hMax) {
        // Stable ordering key: half-block rings outward, then angle.
        double h = Math.hypot(l.dx(), l.dz());
        double a = Math.atan2(l.dz(), l.dx());
        if (a < 0) a += 2.0 * Math.PI;
        // The whole part is the half-block ring index and the fraction is the angle in turns. For
        // example, h = 3.2 at angle π gives floor(6.4) + 0.5 = 6.5.
        return Math.floor(h * 2.0) + a / (2.0 * Math.PI);
    }

    /** Build order on the surface: outermost first, then by angle. */
    static double spiralKey(Lifted l, double hMax) {
        double h = Math.hypot(l.dx(), l.dz());
        double a = Math.atan2(l.dz(), l.dx());
        if (a < 0) a += 2.0 * Math.PI;
        return hMax - h + a / (2.0 * Math.PI);
    }

    // ----------------------------------------------------------------- noise

    /** Lightweight deterministic two-octave value noise, seeded. */
    static final class SphereNoise {
        private final long seed;

        SphereNoise(long seed) {
            this.seed = seed;
        }

        double at(double x, double y, double z) {
            // The weights sum to 1 and each octave lies in [-1, 1), so the result does too. The
            // second octave has double frequency, a coordinate offset, and a seed XORed with a
            // fixed constant so it draws different lattice values.
            return 0.65 * value(x * 1.7, y * 1.7, z * 1.7, seed)
                    + 0.35 * value(x * 3.4 + 11.3, y * 3.4 - 5.1, z * 3.4 + 2.7, seed ^ 0x5deece66dL);
        }

        private static double value(double x, double y, double z, long seed) {
            // The lattice cell corner is the floor of each coordinate, and the fractions are eased
            // before blending.
            int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
            double fx = smooth(x - ix), fy = smooth(y - iy), fz = smooth(z - iz);
            double c000 = hash(ix, iy, iz, seed), c100 = hash(ix + 1, iy, iz, seed);
            double c010 = hash(ix, iy + 1, iz, seed), c110 = hash(ix + 1, iy + 1, iz, seed);
            double c001 = hash(ix, iy, iz + 1, seed), c101 = hash(ix + 1, iy, iz + 1, seed);
            double c011 = hash(ix, iy + 1, iz + 1, seed), c111 = hash(ix + 1, iy + 1, iz + 1, seed);
            // Trilinear blend of the eight corner values: along x, then y, then z.
            double x00 = c000 + (c100 - c000) * fx, x10 = c010 + (c110 - c010) * fx;
            double x01 = c001 + (c101 - c001) * fx, x11 = c011 + (c111 - c011) * fx;
            double y0 = x00 + (x10 - x00) * fy, y1 = x01 + (x11 - x01) * fy;
            return y0 + (y1 - y0) * fz;
        }

        private static double smooth(double t) {
            // Smoothstep 3t² - 2t³ flattens the slope at both ends of each cell. For example, t =
            // 0.25 gives 0.15625 and t = 0.5 stays 0.5.
            return t * t * (3 - 2 * t);
        }

        private static double hash(int x, int y, int z, long seed) {
            // Each coordinate is multiplied by its own odd constant and XORed with the seed. The
            // shift-and-multiply steps below spread every input bit across the word.
            long h = seed ^ (x * 0x9e3779b97f4a7c15L) ^ (y * 0xc2b2ae3d27d4eb4fL) ^ (z * 0x165667b19e3779f9L);
            h ^= h >>> 31;
            h *= 0xbf58476d1ce4e5b9L;
            h ^= h >>> 29;
            h *= 0x94d049bb133111ebL;
            h ^= h >>> 32;
            // The top 53 bits form a double in [0, 1), which is then mapped to [-1, 1).
            return ((h >>> 11) / (double) (1L << 53)) * 2.0 - 1.0;
        }
    }

    // ----------------------------------------------------------------- queries

    static boolean isUpperHalf(BlockState s) {
        // False for any state without the two-half property, so single blocks never count as an
        // upper half.
        return s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

}
