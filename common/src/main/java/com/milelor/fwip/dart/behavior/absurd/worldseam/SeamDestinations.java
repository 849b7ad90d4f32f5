package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.portal.PortalContent;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The dart's search for a far side.
///
/// A destination is accepted only after three things hold: the chunks around it are loaded,
/// a spot with a floor and free space exists near it, and a clear portal-sized lens fits there.
public final class SeamDestinations {
    /// Maximum column samples probed in a single tick.
    private static final int COLUMNS_PER_TICK = 4;
    private SeamDestinations() {}

    /// The world kinds a dart can send a player to.
    public enum Kind {
        CAVE, OVERWORLD, NETHER, END;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static @Nullable Kind byId(String id) {
            for (Kind k : values()) if (k.id().equals(id)) return k;
            return null;
        }
    }

    /// A verified far side: which level, what kind, the frame to stand at, and the ground it stands on.
    public record Found(ServerLevel level, Kind kind, PortalFrame frame, BlockPos ground) {}

    /**
     * A per-dart state machine ticked once per server tick. It holds at most one candidate at a
     * time, with a radius-1 chunk ticket on the candidate's chunk. Once a result or failure is
     * set, tick does nothing. A found result keeps its ticket, so whoever ends the search must
     * call release.
     */
    public static final class Search {
        final ServerLevel from;
        final Vec3 origin;
        final SeamGeometry g;
        final double width;
        final RandomSource random;
        final List<Kind> order = new ArrayList<>();
        final long started;
        int kindIndex;
        int tries;
        @Nullable ServerLevel candLevel;
        @Nullable BlockPos cand;
        @Nullable Kind candKind;
        long candSince;
        @Nullable ChunkPos ticket; // held while the candidate's chunks finish loading
        @Nullable ServerLevel ticketLevel;
        @Nullable Found result;
        boolean failed;
        boolean watched;
        @Nullable BlockPos forcedPos; // tried exactly first, then jittered on retries

        Search(ServerLevel from, SeamGeometry g, double width, RandomSource random, @Nullable Kind forced, @Nullable BlockPos forcedPos) {
            this.from = from;
            this.origin = g.center();
            this.g = g;
            this.width = width;
            this.random = random;
            this.started = from.getGameTime();
            this.forcedPos = forcedPos;
            if (forced != null) order.add(forced); else order.addAll(weightedOrder(random));
        }

        /// The far side, once there is one.
        public @Nullable Found result() {
            return result;
        }

        public boolean failed() {
            return failed;
        }

        public boolean done() {
            return result != null || failed;
        }

        /// The kind currently being searched, or the found kind once there is a result.
        public @Nullable Kind kind() {
            if (result != null) return result.kind();
            return kindIndex < order.size() ? order.get(kindIndex) : null;
        }

        /// One server tick of search: either wait on and verify the held candidate, or probe a
        /// bounded number of new columns for one.
        void tick() {
            if (done()) return;
            WorldSeamDart cfg = WorldSeamDart.get();
            long now = from.getGameTime();
            // The timeout runs from construction and spans every kind and candidate together, not
            // each candidate.
            if (now - started > cfg.destinationTimeout()) {
                failed = true;
                release();
                return;
            }
            if (cand != null && candLevel != null && candKind != null) {
                // Renew the ticket once a second; the far side is warmed only while someone watches.
                if (ticket != null && (now - candSince) % 20 == 19) {
                    hold(candLevel, ticket);
                    if (watched) Portals.warmFarSide(candLevel, Vec3.atCenterOf(cand));
                }
                if (!loaded(candLevel, cand)) {
                    // Force the chunks a third of the way into the wait; give up after the whole wait.
                    if (now - candSince >= cfg.chunkWait() / 3) forceLoad(candLevel, cand);
                    if (now - candSince > cfg.chunkWait()) {
                        log("{} at {}: its chunks did not load in time", candKind, cand);
                        dropCandidate();
                        advance(cfg);
                    }
                    return;
                }
                // verify only reads loaded columns, which is why the 3x3 chunks must be ready
                // first.
                Found f = verify(candLevel, candKind, cand, g, width, random);
                log("{} at {} in {}: {}", candKind, cand, candLevel.dimension().identifier(), f == null ? "no safe spot" : "found " + f.frame().center());
                // The ticket is deliberately kept on success. Because done() now returns early,
                // nothing renews it and nothing releases it from here.
                if (f != null) result = f; else {
                    dropCandidate();
                    advance(cfg);
                }
                return;
            }
            // Stops as soon as a candidate is held, so at most one ticket exists. Each rejected
            // column costs a try through advance. A missing dimension skips its kind without
            // costing a try.
            for (int k = 0; k < COLUMNS_PER_TICK && cand == null && !failed; k++) {
            Kind kind = kind();
            // Null means every kind in the order has been used up. It is also null on the first
            // tick when the order is empty, for example when all weights are zero and nothing is
            // forced.
            if (kind == null) {
                failed = true;
                return;
            }
            ServerLevel level = levelFor(from, kind);
            if (level == null) {
                nextKind(); // that dimension is not loaded this server
                continue;
            }
            // tries resets with each kind, so every kind starts at the exact forced spot before
            // jittering.
            BlockPos column = forcedPos != null ? jitter(forcedPos, random, tries) : sample(from, origin, kind, level, random, cfg);
            // y is still 0 here; only the horizontal position matters for the border test.
            if (column == null || !level.getWorldBorder().isWithinBounds(column)) {
                advance(cfg);
                continue;
            }
            Integer y = probe(level, kind, column.getX(), column.getZ());
            if (y == null) {
                advance(cfg);
                continue;
            }
            cand = new BlockPos(column.getX(), y, column.getZ());
            candLevel = level;
            candKind = kind;
            candSince = now;
            log("{}: trying {} in {}", kind, cand, level.dimension().identifier());
            ticket = ChunkPos.containing(cand);
            // Kept apart from candLevel so release works no matter which candidate fields are set.
            ticketLevel = level;
            hold(level, ticket);
            // Warm the far side only while someone is watching the seam.
            watched = Portals.watched(from, origin);
            if (watched) Portals.warmFarSide(level, Vec3.atCenterOf(cand));
            }
        }

        private void advance(WorldSeamDart cfg) {
            if (++tries >= cfg.searchTries()) nextKind();
        }

        private void nextKind() {
            // Logged before the increment so the message names the kind being given up.
            log("{}: nothing found in {} tries", kindIndex < order.size() ? order.get(kindIndex) : null, tries);
            kindIndex++;
            tries = 0;
            // Reached only when no candidate is held, so there is no ticket to release here.
            if (kindIndex >= order.size()) failed = true;
        }

        private void dropCandidate() {
            release();
            cand = null;
            candLevel = null;
            candKind = null;
        }

        /// Gives up the held chunk ticket; safe to call twice.
        public void release() {
            if (ticket != null && ticketLevel != null) {
                // The radius must match the one in hold, or the ticket is not removed.
                ticketLevel.getChunkSource().removeTicketWithRadius(PortalContent.TICKET.get(), ticket, 1);
            }
            ticket = null;
            ticketLevel = null;
        }
    }

    /// A column the probe can read: real chunks through the level, or unbuilt terrain through the
    /// noise generator without forcing it into existence.
    interface Column {
        BlockState at(int y);
    }

    private static void hold(ServerLevel level, ChunkPos pos) {
        level.getChunkSource().addTicketWithRadius(PortalContent.TICKET.get(), pos, 1);
    }

    /// Ready means the 3x3 chunks around the spot are loaded AND the level has loaded the
    /// entities of the centre chunk.
    private static boolean loaded(ServerLevel level, BlockPos p) {
        // An arithmetic shift floors negatives: x = -1 gives chunk -1, not 0.
        int cx = p.getX() >> 4;
        int cz = p.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!ready(level, cx + dx, cz + dz)) return false;
            }
        }
        // Entity loading is checked only for the centre chunk.
        return level.areEntitiesLoaded(ChunkPos.pack(cx, cz));
    }

    /// Loads the 3x3 chunks around the spot synchronously, then runs pending chunk tasks for a
    /// bounded number of steps.
    private static void forceLoad(ServerLevel level, BlockPos p) {
        int cx = p.getX() >> 4;
        int cz = p.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // getChunk loads or generates the chunk synchronously and blocks the tick until it
                // is done.
                level.getChunk(cx + dx, cz + dz);
            }
        }
        // Runs at most 256 pending tasks, stopping early when none are left.
        for (int i = 0; i < 256 && level.getChunkSource().pollTask(); i++) {
        }
    }

    /// Whether the chunk is already loaded.
    static boolean ready(ServerLevel level, int cx, int cz) {
        return level.getChunkSource().getChunkNow(cx, cz) != null;
    }

    /// Test/debug hook: the weighted choice order, drawn from the seeded random when there is one.
    public static List<Kind> weightedOrderForTest() {
        return weightedOrder(FwipRandom.isSeeded() ? FwipRandom.get(null) : RandomSource.create());
    }

    /// The kinds in the order they will be tried: each draw picks in proportion to the weights of
    /// what remains, so zero weights are simply never tried and the others keep their odds.
    static List<Kind> weightedOrder(RandomSource random) {
        // With weights CAVE 2, OVERWORLD 1, NETHER 0, END 1, the total is 4. r = 0 or 1 picks
        // CAVE, 2 picks OVERWORLD, 3 picks END. NETHER stays in the list until the total falls to
        // 0, and the loop then ends without it.
        WorldSeamDart cfg = WorldSeamDart.get();
        List<Kind> left = new ArrayList<>(List.of(Kind.values()));
        List<Kind> out = new ArrayList<>();
        while (!left.isEmpty()) {
            int total = 0;
            for (Kind k : left) total += cfg.weight(k);
            if (total <= 0) break;
            int r = random.nextInt(total);
            Kind pick = left.get(left.size() - 1);
            for (Kind k : left) {
                r -= cfg.weight(k);
                if (r < 0) {
                    pick = k;
                    break;
                }
            }
            out.add(pick);
            left.remove(pick);
        }
        return out;
    }

    /// The hosting level for a destination kind, or null when that dimension is not present on
    /// this server.
    static @Nullable ServerLevel levelFor(ServerLevel from, Kind kind) {
        MinecraftServer server = from.getServer();
        return switch (kind) {
            case NETHER -> server.getLevel(Level.NETHER);
            case END -> server.getLevel(Level.END);
            // Both kinds land in the overworld; only sampling and probing tell them apart.
            case CAVE, OVERWORLD -> server.getLevel(Level.OVERWORLD);
        };
    }

    /// "Same place, other world" divides by the coordinate scale across the crossing.
    static Vec3 scaled(ServerLevel from, Vec3 at, ServerLevel to) {
        // Going from the overworld (scale 1) to the Nether (scale 8) gives s = 1/8, so x = 800
        // maps to 100.
        double s = from.dimensionType().coordinateScale() / to.dimensionType().coordinateScale();
        // Coming from the End, the origin maps to the world's centre column.
        if (from.dimension() == Level.END) return new Vec3(0, at.y, 0);
        return new Vec3(at.x * s, at.y, at.z * s);
    }

    private static @Nullable BlockPos sample(ServerLevel from, Vec3 origin, Kind kind, ServerLevel level, RandomSource random, WorldSeamDart cfg) {
        Vec3 base = scaled(from, origin, level);
        double min;
        double max;
        switch (kind) {
            case CAVE -> {
                min = cfg.caveMin();
                max = Math.max(min, cfg.caveMax());
            }
            case OVERWORLD -> {
                min = cfg.overworldMin();
                max = Math.max(min, cfg.overworldMax());
            }
            case NETHER -> {
                min = 0;
                max = cfg.netherSpread(); // anywhere within the spread
            }
            default -> {
                min = cfg.endMin();
                max = Math.max(min, cfg.endMax());
                // The End ring is centred on 0,0 whatever the origin.
                base = Vec3.ZERO; // the island
            }
        }
        double angle = random.nextDouble() * Math.PI * 2;
        // The radius is uniform rather than area-uniform, so picks lean toward the inner edge of
        // the ring.
        double r = min + random.nextDouble() * (max - min);
        int x = (int) Math.floor(base.x + Math.cos(angle) * r);
        int z = (int) Math.floor(base.z + Math.sin(angle) * r);
        return new BlockPos(x, 0, z);
    }

    /// The first candidate is the forced column exactly. Only the retries drift outward, by at
    /// most eight blocks.
    private static BlockPos jitter(BlockPos forced, RandomSource random, int tries) {
        if (tries == 0) return forced;
        // tries 1 gives an offset of ±1, tries 4 gives ±3, and tries 14 or more gives ±8.
        int r = Math.min(8, 1 + tries / 2);
        return forced.offset(random.nextInt(2 * r + 1) - r, 0, random.nextInt(2 * r + 1) - r);
    }

    /// The column the probe reads ground from: the real world when the chunk is loaded, otherwise
    /// the generator's base column, which does not generate the chunk.
    static Column column(ServerLevel level, int x, int z) {
        if (ready(level, x >> 4, z >> 4)) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            return y -> level.getBlockState(m.set(x, y, z));
        }
        // The base column can differ from the finished chunk, so verify rechecks real blocks once
        // they are loaded.
        NoiseColumn noise = level.getChunkSource().getGenerator().getBaseColumn(x, z, level, level.getChunkSource().randomState());
        return noise::getBlock;
    }

    /// The feet height of a candidate spot in this column, or null when none is safe here. Each
    /// kind has its own notion of ground: the cave wants an air pocket well below the surface,
    /// the others want the right kind of floor.
    static @Nullable Integer probe(ServerLevel level, Kind kind, int x, int z) {
        Column c = column(level, x, z);
        int min = level.getMinY();
        int max = level.getMaxY();
        return switch (kind) {
            case CAVE -> {
                int top = topSolid(c, min, max);
                if (top == Integer.MIN_VALUE) yield null;
                // A three-block air pocket on a floor, at least twelve blocks below the top block.
                for (int y = top - 12; y > min + 8; y--) {
                    if (pocket(c, y, 3) && floor(c.at(y - 1))) yield y;
                }
                yield null;
            }
            case OVERWORLD, END -> {
                int top = topSolid(c, min, max);
                if (top == Integer.MIN_VALUE) yield null;
                BlockState s = c.at(top);
                // A fluid surface such as water is rejected, and feet stand one above the top
                // block.
                yield s.getFluidState().isEmpty() && !unsafeFloor(s) ? top + 1 : null;
            }
            case NETHER -> {
                // Search downward from eight blocks below the logical ceiling.
                int ceiling = Math.min(max, level.dimensionType().logicalHeight() + min) - 8;
                // Stops above min + 1 so the floor at y - 1 stays at least min + 1.
                for (int y = ceiling; y > min + 1; y--) {
                    if (pocket(c, y, 3) && floor(c.at(y - 1))) yield y;
                }
                yield null;
            }
        };
    }

    /// The highest non-air block below the top of the build height, or Integer.MIN_VALUE when
    /// the column is all air.
    private static int topSolid(Column c, int min, int max) {
        for (int y = max - 1; y >= min; y--) {
            if (!c.at(y).isAir()) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static boolean pocket(Column c, int y, int h) {
        for (int i = 0; i < h; i++) {
            BlockState s = c.at(y + i);
            // Fluid blocks are not air, so water also breaks a pocket.
            if (!s.isAir()) return false;
        }
        return true;
    }

    private static boolean floor(BlockState s) {
        return !s.isAir() && s.getFluidState().isEmpty() && s.isSolid() && !unsafeFloor(s);
    }

    private static boolean unsafeFloor(BlockState s) {
        return s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.CACTUS) || s.is(BlockTags.FIRE)
            || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.SWEET_BERRY_BUSH)
            || s.is(Blocks.POINTED_DRIPSTONE) || s.is(BlockTags.CAMPFIRES)
            || s.is(Blocks.WITHER_ROSE);
    }

    /// Spiral outward from the landing point for a spot where a portal-sized lens stands clear
    /// over proper ground. Null when nothing nearby qualifies, which is this candidate's failure.
    static @Nullable Found verify(ServerLevel level, Kind kind, BlockPos cand, SeamGeometry g, double width, RandomSource random) {
        // Rings by square distance, nearest first. Ring r has 8r columns (one column at r = 0),
        // 169 columns in all.
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = cand.getX() + dx;
                    int z = cand.getZ() + dz;
                    // Only look at columns whose chunks are already loaded.
                    if (!ready(level, x >> 4, z >> 4)) continue;
                    // Surface kinds may take any height in the column. Cave and Nether stay within
                    // six blocks of the candidate height, so they keep to the pocket that was
                    // found.
                    Integer feet = kind == Kind.OVERWORLD || kind == Kind.END ? surface(level, x, z) : near(level, x, cand.getY(), z);
                    if (feet == null) continue;
                    BlockPos ground = new BlockPos(x, feet, z);
                    PortalFrame f = place(level, ground, g, width, random);
                    if (f != null) return new Found(level, kind, f, ground);
                }
            }
        }
        return null;
    }

    private static @Nullable Integer surface(ServerLevel level, int x, int z) {
        // The MOTION_BLOCKING height is one above the top motion-blocking block, so subtracting 1
        // gives that block. Leaves are refused so a spot is never on a tree.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos p = new BlockPos(x, top, z);
        BlockState s = level.getBlockState(p);
        if (s.isAir() || !floor(s) || s.is(BlockTags.LEAVES)) return null;
        return top + 1;
    }

    /// The nearest feet height within six blocks of y0 with a floor below and three free blocks
    /// from there up, trying below before above at each distance.
    private static @Nullable Integer near(ServerLevel level, int x, int y0, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Heights are tried in the order y0, y0-1, y0+1, y0-2, and so on up to y0+6: 13 heights in
        // all.
        for (int dy = 0; dy <= 6; dy++) {
            for (int s = -1; s <= 1; s += 2) {
                int y = y0 + dy * s;
                if (dy == 0 && s == 1) continue; // y0 itself is checked once
                m.set(x, y, z);
                if (level.isOutsideBuildHeight(m)) continue;
                if (!floor(level.getBlockState(m.below()))) continue;
                if (free(level, m) && free(level, m.above()) && free(level, m.above(2))) return y;
            }
        }
        return null;
    }

    private static boolean free(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Passable blocks without collision, such as grass, count as free unless listed here.
        return s.getCollisionShape(level, p).isEmpty() && s.getFluidState().isEmpty()
            && !s.is(BlockTags.FIRE) && !s.is(Blocks.SWEET_BERRY_BUSH)
            && !s.is(Blocks.COBWEB) && !s.is(Blocks.POWDER_SNOW);
    }

    /// The portal frame over the ground: tried at eight yaws from a random start, accepted when
    /// its space is free of collision, fluid and fire, with no lava or fire nearby, and inside the
    /// world border. Null when no orientation qualifies.
    static @Nullable PortalFrame place(ServerLevel level, BlockPos ground, SeamGeometry g, double width, RandomSource random) {
        // Only the size and orientation of this frame are used; it is re-posed at the origin and
        // then moved to c.
        PortalFrame s = g.frame(width);
        // A random start keeps equal spots from always getting the same yaw.
        int start = random.nextInt(8);
        for (int i = 0; i < 8; i++) {
            float yaw = ((start + i) % 8) * 45f;
            PortalFrame d0 = PortalFrame.upPreservingPartner(s, Vec3.ZERO, yaw);
            // Half the vertical extent of the turned ellipse. For an upright frame with a
            // horizontal right axis, ext = halfH, so halfH 1.5 on a wall seam gives cy = 1.6.
            double ext = Math.sqrt(sq(s.halfW() * d0.right().y) + sq(s.halfH() * d0.up().y));
            // Lift the centre so the lens's vertical extent clears the ground, with larger
            // minimums for upward- and downward-facing seams.
            double ny = s.normal().y;
            double cy = ny >= 0.5 ? Math.max(2.2, 1.9 + ext)
                : ny <= -0.5 ? Math.max(1.75, 0.2 + ext)
                : ext + 0.1;
            Vec3 c = new Vec3(ground.getX() + 0.5, ground.getY() + cy, ground.getZ() + 0.5);
            PortalFrame d = d0.at(c);
            if (clear(level, d, ny)) return d;
        }
        return null;
    }

    private static double sq(double v) {
        return v * v;
    }

    /// The axis-aligned box around the frame's disc, grown by `grow` on every side.
    public static AABB lensBounds(PortalFrame f, double grow) {
        Vec3 r = f.right(), u = f.up(), c = f.center();
        // Extent of an ellipse along an axis is sqrt((a*r)^2 + (b*u)^2). With right (1,0,0), up
        // (0,1,0), halfW 2 and halfH 1, the extents are 2, 1 and 0 before grow.
        double ex = Math.sqrt(sq(f.halfW() * r.x) + sq(f.halfH() * u.x)) + grow;
        double ey = Math.sqrt(sq(f.halfW() * r.y) + sq(f.halfH() * u.y)) + grow;
        double ez = Math.sqrt(sq(f.halfW() * r.z) + sq(f.halfH() * u.z)) + grow;
        return new AABB(c.x - ex, c.y - ey, c.z - ez, c.x + ex, c.y + ey, c.z + ez);
    }

    private static boolean clear(ServerLevel level, PortalFrame d, double sourceNy) {
        // The 0.02 grow means a lens touching a block face counts as blocked.
        AABB lens = lensBounds(d, 0.02);
        // The lens box extended along the normal, further and wider for wall seams.
        AABB out = lens.expandTowards(d.normal().scale(sourceNy >= 0.5 || sourceNy <= -0.5 ? 1.0 : 1.6));
        if (sourceNy < 0.5 && sourceNy > -0.5) out = out.inflate(0.3, 0.0, 0.3);
        if (!level.noCollision(out)) return false;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Flooring maxX includes the next block when an edge falls exactly on a block boundary.
        for (int x = (int) Math.floor(out.minX); x <= (int) Math.floor(out.maxX); x++)
            for (int y = (int) Math.floor(out.minY); y <= (int) Math.floor(out.maxY); y++)
                for (int z = (int) Math.floor(out.minZ); z <= (int) Math.floor(out.maxZ); z++) {
                    m.set(x, y, z);
                    BlockState st = level.getBlockState(m);
                    // Fluids have no collision shape, so noCollision alone would let water
                    // through.
                    if (!st.getFluidState().isEmpty() || st.is(BlockTags.FIRE) || st.is(Blocks.LAVA)) return false;
                }
        // Reject any lava or fire in loaded chunks within a margin around the box.
        AABB around = out.inflate(2.0, 1.0, 2.0);
        for (int x = (int) Math.floor(around.minX); x <= (int) Math.floor(around.maxX); x++)
            for (int y = (int) Math.floor(around.minY); y <= (int) Math.floor(around.maxY); y++)
                for (int z = (int) Math.floor(around.minZ); z <= (int) Math.floor(around.maxZ); z++) {
                    // Unloaded blocks are skipped rather than loaded, so they never reject a spot.
                    if (!ready(level, x >> 4, z >> 4)) continue;
                    m.set(x, y, z);
                    BlockState st = level.getBlockState(m);
                    if (st.getFluidState().is(FluidTags.LAVA) || st.is(BlockTags.FIRE)) return false;
                }
        // Only the lens centre is tested against the border.
        return level.getWorldBorder().isWithinBounds(BlockPos.containing(d.center()));
    }

    /// Debug trace for the search.
    static void log(String s, Object... args) {
        Fwip.LOGGER.debug("[fwip world seam] " + s, args);
    }
}
