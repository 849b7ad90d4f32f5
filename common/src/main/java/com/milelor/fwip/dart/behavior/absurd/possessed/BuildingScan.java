package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flood fill from a shot block over possessable blocks, plus the support pruning that
 * decides what gets kept.
 */
final class BuildingScan {
    private BuildingScan() {}

    /**
     * door is an index into blocks, or -1 when no door qualified.
     */
    record Result(List<BlockPos> blocks, int door) {
        static final Result EMPTY = new Result(List.of(), -1);
    }

    // ── Block predicates ───────────────────────────────────────────────────

    /** A possessable, breakable block that isn't part of a tree or a recorded world change. */
    static boolean candidate(ServerLevel level, BlockPos pos, BlockState st) {
        if (st.isAir() || !st.is(PossessedTags.POSSESSABLE) || st.is(PossessedTags.STOPS)) return false;
        // A negative destroy speed marks an unbreakable block.
        if (st.getDestroySpeed(level, pos) < 0) return false;
        // Logs touching natural (non-persistent) leaves belong to a tree.
        if (st.is(BlockTags.LOGS) && inNaturalCanopy(level, pos)) return false;
        return !WorldChangeLedger.isRecorded(level, pos);
    }

    static boolean inNaturalCanopy(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            m.setWithOffset(pos, d);
            // Unloaded neighbours are never read, so they never mark a log as part of a tree.
            if (!level.isLoaded(m)) continue;
            BlockState n = level.getBlockState(m);
            // Only leaves whose persistent property is false count. Leaves without that property
            // never do.
            if (n.is(BlockTags.LEAVES) && n.hasProperty(BlockStateProperties.PERSISTENT)
                    && !n.getValue(BlockStateProperties.PERSISTENT)) return true;
        }
        return false;
    }

    // ── The fill ───────────────────────────────────────────────────────────

    static Result scan(ServerLevel level, BlockPos start, @Nullable Entity shooter, Vec3 near) {
        Fill f = Fill.start(level, start, shooter, near);
        if (f == null) return Result.EMPTY;
        // With an unbounded budget the whole fill runs in one call.
        f.step(Integer.MAX_VALUE);
        return f.finish();
    }

    /**
     * The flood fill as something that advances: it can be stepped a bounded amount at a
     * time, and the pruning and door search run once it drains, in {@link #finish()}.
     */
    static final class Fill {
        final ServerLevel level;
        final @Nullable Entity shooter;
        final Vec3 near;
        final BlockPos start;
        final List<BlockPos> list;
        final LongSet in;
        private final LongSet seen;
        private final ArrayDeque<BlockPos> queue;
        private boolean done;

        private Fill(ServerLevel level, BlockPos start, @Nullable Entity shooter, Vec3 near) {
            this.level = level;
            this.start = start.immutable();
            this.shooter = shooter;
            this.near = near;
            this.list = new ArrayList<>();
            this.in = new LongOpenHashSet();
            this.seen = new LongOpenHashSet();
            this.queue = new ArrayDeque<>();
        }

        /** Seeds the fill at {@code start}, or {@code null} if it isn't a house block. */
        static @Nullable Fill start(ServerLevel level, BlockPos start, @Nullable Entity shooter, Vec3 near) {
            BlockState s0 = level.getBlockState(start);
            // The start block must pass the same tests as every block the fill adds.
            if (!candidate(level, start, s0) || !Protection.canBreak(level, start, shooter)) return null;
            Fill f = new Fill(level, start, shooter, near);
            BlockPos p = start.immutable();
            f.list.add(p);
            f.in.add(p.asLong());
            f.seen.add(p.asLong());
            f.queue.add(p);
            return f;
        }

        int size() { return list.size(); }
        boolean done() { return done; }

        /**
         * Advances the fill until it drains or has added {@code budget} blocks; returns
         * whether it drained. The blocks added this call are the tail of {@code list}.
         */
        boolean step(int budget) {
            if (done) return true;
            int added = 0;
            BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
            while (!queue.isEmpty()) {
                BlockPos p = queue.poll();
                // A 26-neighbour fill: edge and corner contact connects too, so diagonally placed
                // blocks join the mass.
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) continue;
                            n.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                            // A position is marked seen before the load and height checks. Once
                            // rejected, it is never reconsidered in this fill, even if it loads
                            // later.
                            if (!seen.add(n.asLong()) || !level.isLoaded(n) || level.isOutsideBuildHeight(n)) continue;
                            BlockState st = level.getBlockState(n);
                            if (!candidate(level, n, st) || !Protection.canBreak(level, n, shooter)) continue;
                            BlockPos q = n.immutable();
                            list.add(q);
                            in.add(q.asLong());
                            queue.add(q);
                            added++;
                        }
                // The budget is checked only after all neighbours of a polled block, so one call
                // can add up to 25 blocks more than asked.
                if (added >= budget) return false;
            }
            done = true;
            return true;
        }

        /**
         * Prunes the unsupported, adds dependent blocks, and picks the door closest to
         * {@code near}. Only valid once {@link #step} has drained.
         */
        Result finish() {
            prune(level, list, in);
            addDependants(level, list, in, shooter);
            // The second prune is needed because dependants added after the first pass may
            // themselves lack support.
            prune(level, list, in);

            int door = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < list.size(); i++) {
                BlockState st = level.getBlockState(list.get(i));
                // A door counts only when its upper half is also in the set.
                if (!BuildingShape.isDoorLower(st) || !in.contains(list.get(i).above().asLong())) continue;
                double d = Vec3.atCenterOf(list.get(i)).distanceToSqr(near);
                if (d < best) { best = d; door = i; }
            }
            return new Result(list, door);
        }

        /** The last {@code n} blocks added. */
        List<BlockPos> recent(int n) {
            // An n larger than the list yields the whole list.
            int from = Math.max(0, list.size() - n);
            // A view of list, not a copy. It stops being valid once a later step grows the list.
            return list.subList(from, list.size());
        }
    }

    /**
     * Floods out from the house's blocks within {@code bounds}, adds dependent blocks,
     * and returns the newly added blocks that survive pruning.
     */
    static List<BlockPos> extend(ServerLevel level, List<BlockPos> house, AABB bounds,
                                 @Nullable Entity shooter) {
        LongSet in = new LongOpenHashSet();
        for (BlockPos p : house) in.add(p.asLong());
        List<BlockPos> all = new ArrayList<>(house);
        List<BlockPos> added = new ArrayList<>();
        // seen starts as the house, so existing blocks are never added again.
        LongSet seen = new LongOpenHashSet(in);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(house);
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        n.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        if (!seen.add(n.asLong())
                                || !bounds.contains(n.getX() + 0.5, n.getY() + 0.5, n.getZ() + 0.5)
                                || !level.isLoaded(n)) continue;
                        BlockState st = level.getBlockState(n);
                        if (!candidate(level, n, st) || !Protection.canBreak(level, n, shooter)) continue;
                        BlockPos q = n.immutable();
                        all.add(q);
                        added.add(q);
                        in.add(q.asLong());
                        queue.add(q);
                    }
        }
        int before = all.size();
        addDependants(level, all, in, shooter);
        // Dependants found here count as added too.
        for (int i = before; i < all.size(); i++) added.add(all.get(i));
        if (added.isEmpty()) return added;
        // Pruning runs on a copy so all keeps every block. Only the members of added that survive
        // it are returned.
        List<BlockPos> kept = new ArrayList<>(all);
        prune(level, kept, in);
        Set<BlockPos> keep = new HashSet<>(kept);
        added.removeIf(bp -> !keep.contains(bp));
        return added;
    }

    // ── Support ────────────────────────────────────────────────────────────

    static boolean needsSupport(ServerLevel level, BlockPos pos, BlockState st,
                                Map<BlockState, Boolean> cache) {
        // Cached by block state, not by position: the first position a state is checked at decides
        // for every other.
        Boolean b = cache.get(st);
        if (b != null) return b;
        long self = pos.asLong();
        boolean needs;
        try {
            needs = !st.canSurvive(new HouseView(level, k -> k == self), pos);
        } catch (RuntimeException e) {
            // A state whose survival check throws is treated as standing on its own.
            needs = false;
        }
        cache.put(st, needs);
        return needs;
    }

    /**
     * Drops blocks that need support and can't survive within the mass, repeated up to a
     * fixed number of passes until nothing more drops.
     */
    static void prune(ServerLevel level, List<BlockPos> list, LongSet in) {
        Map<BlockState, Boolean> cache = new HashMap<>();

        // Lowest self-standing block of each column; anything below it counts as ground.
        Long2IntOpenHashMap floor = new Long2IntOpenHashMap();
        floor.defaultReturnValue(Integer.MIN_VALUE);
        // The blocks that need support and so could fall.
        List<Integer> needy = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            BlockPos p = list.get(i);
            BlockState st = level.getBlockState(p);
            if (needsSupport(level, p, st, cache)) {
                needy.add(i);
            } else {
                long col = column(p.getX(), p.getZ());
                int cur = floor.get(col);
                // Keeps the lowest Y per column. MIN_VALUE marks a column with no self-standing
                // block.
                if (cur == Integer.MIN_VALUE || p.getY() < cur) floor.put(col, p.getY());
            }
        }
        // With nothing needy, list and in are left untouched.
        if (needy.isEmpty()) return;

        // Dropping a block can take away the support of others, so repeat until stable.
        BitSet dropped = new BitSet(list.size());
        // Capped at 16 passes, so a longer chain of knock-on drops stops there.
        for (int guard = 0; guard < 16; guard++) {
            HouseView view = HouseView.only(level, in,
                    k -> {
                        int y = BlockPos.getY(k);
                        int min = floor.get(column(BlockPos.getX(k), BlockPos.getZ(k)));
                        return min != Integer.MIN_VALUE && y < min;
                    });
            boolean changed = false;
            for (int j = needy.size() - 1; j >= 0; j--) {
                int i = needy.get(j);
                if (dropped.get(i)) continue;
                BlockPos p = list.get(i);
                BlockState st = level.getBlockState(p);
                boolean ok;
                try {
                    ok = st.canSurvive(view, p);
                } catch (RuntimeException e) {
                    // Here, unlike in needsSupport, a throwing check drops the block.
                    ok = false;
                }
                if (ok) continue;
                dropped.set(i);
                // The view is rebuilt from in each pass, so the next pass sees this block as gone.
                in.remove(p.asLong());
                changed = true;
            }
            if (!changed) break;
        }
        if (dropped.isEmpty()) return;
        // The list is rewritten in place, and the survivors keep their original order.
        List<BlockPos> kept = new ArrayList<>(list.size() - dropped.cardinality());
        for (int i = 0; i < list.size(); i++) if (!dropped.get(i)) kept.add(list.get(i));
        list.clear();
        list.addAll(kept);
    }

    static void addDependants(ServerLevel level, List<BlockPos> list, LongSet in,
                              @Nullable Entity shooter) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(list);
        LongSet checked = new LongOpenHashSet();
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            // Only the six face neighbours are checked for dependants.
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                long k = n.asLong();
                // checked keeps an outside position from being judged again once it is ruled out
                // for good; one judged independent is judged again from later-added blocks.
                if (in.contains(k) || !checked.add(k) || !level.isLoaded(n)) continue;
                BlockState st = level.getBlockState(n);
                // Blocks with block entities, liquids and unbreakable blocks are never pulled in.
                if (st.isAir() || st.is(PossessedTags.STOPS) || st.hasBlockEntity()) continue;
                if (st.getBlock() instanceof LiquidBlock) continue;
                if (st.getDestroySpeed(level, n) < 0) continue;
                if (WorldChangeLedger.isRecorded(level, n)) continue;
                boolean depends;
                try {
                    depends = st.canSurvive(level, n)
                            && !st.canSurvive(HouseView.without(level, in), n);
                } catch (RuntimeException e) {
                    depends = false;
                }
                if (!depends) { checked.remove(k); continue; }
                if (!Protection.canBreak(level, n, shooter)) continue;
                BlockPos q = n.immutable();
                list.add(q);
                in.add(k);
                // Queued so that blocks resting on a dependant are found too.
                queue.add(q);
            }
        }
    }

    static long column(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
        // sign-extending over x; for example, x = 1 and z = -1 give 0x1_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
