package com.milelor.fwip.dart.behavior.absurd.motion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The true-size placement: where a held mob sits along the look ray. The scale
 * follows the distance as {@code exp(logK + log(distance))}, so the mob keeps
 * the same apparent size wherever it lands.
 */
public final class PerspectivePlacement {
    private PerspectivePlacement() {}

    /** Smallest distance the placement works with (never a true zero). */
    static final double MIN_DISTANCE = 1.0e-12;
    /** Box volume past which the collision check goes through {@link PerspectiveGiants}. */
    private static final double BIG_BOX = 4096.0;

    /**
     * The held-mob placement parameters.
     *
     * <ul>
     *   <li>{@code d0} — the baseline distance; log-ratios are offsets from it.
     *   <li>{@code uw}, {@code uh} — the mob's unit-size collision footprint
     *       (width, height). The scale multiplies these to get the box.
     *   <li>{@code s0} — the scale at distance {@code d0}.
     *   <li>{@code trueMin}, {@code trueMax} — the true scale range.
     *   <li>{@code physMin}, {@code physMax} — the physical scale range.
     *   <li>{@code near}/{@code far} — the distance range for the first placement.
     *   <li>{@code reach} — the farthest the mob may be placed.
     * </ul>
     */
    public record Hold(double d0, double uw, double uh, double s0,
                       double trueMin, double trueMax, double physMin, double physMax,
                       double near, double far, double reach) {
        /**
         * Every log and exp below relies on this. d0 and s0 must be positive and finite, and the
         * bounds must be positive and ordered. uw and uh may be zero.
         */
        public boolean valid() {
            return d0 > 1.0e-6 && Double.isFinite(d0)
                    && s0 > 0.0 && Double.isFinite(s0)
                    && uw >= 0.0 && uh >= 0.0 && Double.isFinite(uw) && Double.isFinite(uh)
                    && trueMin > 0.0 && trueMax >= trueMin && Double.isFinite(trueMax)
                    && physMin > 0.0 && physMax >= physMin;
        }

        /** Log of the scale per unit distance: the scale at distance {@code d} is {@code e^logK · d}. */
        public double logK() {
            // Example: s0 = 2, d0 = 4 gives logK = ln 0.5, so at distance 8 the scale is 0.5 · 8 = 4.
            return Math.log(s0) - Math.log(d0);
        }

        /** Log-ratio of the true minimum scale relative to {@code s0}. */
        public double logMin() {
            return Math.log(trueMin) - Math.log(s0);
        }

        /** Log-ratio of the true maximum scale relative to {@code s0}. */
        public double logMax() {
            return Math.log(trueMax) - Math.log(s0);
        }

        /** Camera↔mob-center distance for a log-ratio {@code w} (= {@code d0·e^w}). */
        public double distance(double w) {
            // Example: d0 = 4, w = ln 2 gives 8.
            return d0 * Math.exp(w);
        }

        /** The log-ratio for a camera↔mob-center distance — the inverse of {@link #distance}. */
        public double logRatio(double distance) {
            return Math.log(distance) - Math.log(d0);
        }

        /** The mob's scale at log-ratio {@code w} — {@code s0·e^w}. */
        public double scale(double w) {
            // Equals e^logK · distance(w); with s0 = 2 and w = ln 2 it gives 4.
            return Math.exp(Math.log(s0) + w);
        }
    }

    /**
     * Where the mob is placed this tick: its {@code logRatio}, whether terrain
     * {@code blocked} it short of the set-point, whether the distance was
     * {@code fitted} against collisions, and {@code ticking} — the distance past
     * which content is no longer entity-ticking.
     */
    public record Placed(double logRatio, boolean blocked, boolean fitted, double ticking) {}

    /**
     * A realized placement: where the mob center is along {@code look}, its
     * {@code scale}, and its scaled {@code width} and {@code height}.
     */
    public record Result(double distance, Vec3 center, double scale, double width, double height) {
        /** The bottom center of the box. */
        public Vec3 feet() {
            return new Vec3(center.x, center.y - height * 0.5, center.z);
        }
    }

    /**
     * Places the mob along {@code look} at its true size. With a NaN
     * {@code wantLog} it lands at the first surface inside the hold's near/far
     * range; otherwise it follows the set-point {@code wantLog} until terrain cuts
     * it short. Returns null when the hold is invalid or nothing fits.
     */
    public static @Nullable Placed placeTrue(Level level, Entity mob, @Nullable Entity viewer,
            Vec3 eye, Vec3 look, Hold h, double wantLog) {
        // Rejected before any log of d0 or s0 is taken.
        if (!h.valid()) {
            return null;
        }
        double k = h.logK();
        if (Double.isNaN(wantLog)) {
            // No set-point yet: place at the first surface within the near/far range.
            double lo = Math.max(h.near, atScale(h.physMin, k));
            double hi = Math.min(Math.min(h.far, h.reach), atScale(h.physMax, k));
            // The negated test also catches a NaN hi; an empty range collapses to lo.
            if (!(hi >= lo)) hi = lo;
            Trace t = trace(level, eye, look, hi, viewer);
            // First surface, loaded edge or hi, whichever is nearest, but never inside lo.
            double nearest = Math.max(lo, Math.min(Math.min(hi, t.loaded), t.surface));
            double d = fitFrom(level, mob, eye, look, nearest, lo, h, k);
            if (Double.isNaN(d)) {
                return null;
            }
            // A first placement is always reported as blocked and fitted.
            return new Placed(h.logRatio(d), true, true, t.ticking);
        }
        // lo is the distance of the true minimum scale, floored so it is never zero.
        double lo = Math.max(MIN_DISTANCE, h.distance(h.logMin()));
        double want = h.distance(wantLog);
        double hi = Math.min(h.reach, want);

        // Traces at least to lo even when reach or the set-point is nearer.
        Trace t = trace(level, eye, look, Math.max(lo, hi), viewer);
        double end = Math.min(hi, t.loaded);
        boolean sees = t.surface < end;
        // Nothing is hit and the set-point lies past reach or the loaded edge. It stays unfitted,
        // so physical() fits it later.
        if (!sees && !(want <= end)) {
            // The set-point lies past the traced range with nothing in the way: keep it unfitted.
            return new Placed(wantLog, false, false, t.ticking);
        }
        // Starts at the surface if it is nearer than the set-point, otherwise at the set-point,
        // never inside lo.
        double start = Math.max(lo, sees ? Math.min(t.surface, want) : want);
        double d = fitFrom(level, mob, eye, look, start, lo, h, k);
        if (Double.isNaN(d)) {
            return null;
        }
        // If the fit left the distance unchanged, the exact wantLog is kept rather than a log
        // round-trip of it.
        boolean moved = d < want * (1.0 - 1.0e-9);
        return new Placed(moved ? h.logRatio(d) : wantLog, moved, true, t.ticking);
    }

    /**
     * The physical placement: the placed distance clamped to the physical scale
     * range, the reach, the ticking range, the void and the {@code horizontal}
     * limit, then fitted against collisions when needed.
     */
    public static @Nullable Result physical(Level level, Entity mob, Vec3 eye, Vec3 look, Hold h, Placed p,
            double horizontal) {
        double k = h.logK();
        double lo = Math.max(MIN_DISTANCE, atScale(h.physMin(), k));
        // Also stays within reach, the entity-ticking distance and the physMax distance.
        double hi = Math.min(Math.min(h.reach(), p.ticking()), atScale(h.physMax(), k));
        hi = Math.min(hi, voidCap(level, eye, look, h, k));
        // Keep the horizontal offset from the eye within the limit.
        double across = Math.sqrt(look.x * look.x + look.z * look.z);
        if (across > 1.0e-6) {
            // Moving d along look shifts the mob across · d horizontally. Example: across 0.5 and
            // limit 10 cap d at 20. A near-vertical look is skipped so the quotient cannot blow
            // up.
            hi = Math.min(hi, horizontal / across);
        }
        if (!(hi >= lo)) hi = lo;
        double want = h.distance(p.logRatio());
        double d = Math.max(lo, Math.min(hi, want));
        // Collision fitting is skipped only when placeTrue already fitted this exact distance.
        if (!p.fitted() || d != want) {
            d = fitFrom(level, mob, eye, look, d, lo, h, k);
        }
        if (Double.isNaN(d)) {
            return null;
        }
        return result(eye, look, d, h, k);
    }

    /** The drawn placement: the placed distance clamped to {@code [nearest, farthest]}. */
    public static Result drawn(Vec3 eye, Vec3 look, Hold h, Placed p, double nearest, double farthest) {
        double want = h.distance(p.logRatio());
        double d = Math.max(nearest, Math.min(farthest, want));
        return result(eye, look, d, h, h.logK());
    }

    /** The distance at which the mob has the given scale. */
    static double atScale(double scale, double logK) {
        // Inverse of scale = e^logK · d. Example: logK = ln 0.5 and scale 4 give 8.
        return Math.exp(Math.log(scale) - logK);
    }

    /**
     * When looking down, the farthest distance at which the box bottom stays
     * above 32 blocks below the level's minimum height.
     */
    private static double voidCap(Level level, Vec3 eye, Vec3 look, Hold h, double logK) {
        // The box bottom is at eye.y + d·(look.y − uh·e^logK/2), which is linear in d. A slope of
        // zero or more never descends, so there is no cap.
        double slope = look.y - h.uh() * Math.exp(logK) * 0.5;
        if (!(slope < 0.0)) {
            return Double.POSITIVE_INFINITY;
        }
        double room = eye.y - (level.getMinY() - 32);
        // Example: 40 blocks of room and slope −0.5 give 80. With no room left, the nearest
        // distance is returned.
        return room <= 0.0 ? MIN_DISTANCE : room / -slope;
    }

    private static Result result(Vec3 eye, Vec3 look, double d, Hold h, double logK) {
        // A non-positive distance gets scale 0 instead of a log of it.
        double s = d <= 0.0 ? 0.0 : Math.exp(logK + Math.log(d));
        return new Result(d, eye.add(look.scale(d)), s, h.uw() * s, h.uh() * s);
    }

    /**
     * The farthest distance at or below {@code start} where the box fits: steps
     * inward until it fits, then bisects between that and the last misfit. NaN
     * when nothing fits down to {@code lo}.
     */
    private static double fitFrom(Level level, Entity mob, Vec3 eye, Vec3 look, double start, double lo, Hold h,
            double logK) {
        if (fits(level, mob, eye, look, start, h, logK)) {
            return start;
        }
        double bad = start;
        double good = -1.0;
        int steps = 0;
        double next;
        // At most 64 steps of next = max(lo, 0.9d − 0.02), e.g. 10 → 8.98 → 8.062. The 0.02 keeps
        // steps going at small d, and the final step tries lo itself.
        for (double d = start; steps < 64 && d > lo; d = next, steps++) {
            next = Math.max(lo, d * 0.9 - 0.02);
            if (fits(level, mob, eye, look, next, h, logK)) {
                good = next;
                break;
            }
            bad = next;
        }
        // good stays −1 only if no tried distance fit.
        if (good < 0.0) {
            return Double.NaN;
        }
        // Ten halvings narrow the gap to 1/1024 of the last step; good always holds a fitting
        // distance.
        for (int i = 0; i < 10; i++) {
            double mid = (good + bad) * 0.5;
            if (fits(level, mob, eye, look, mid, h, logK)) {
                good = mid;
            } else {
                bad = mid;
            }
        }
        return good;
    }

    /** Whether the scaled box centered at distance {@code d} is free of collisions. */
    private static boolean fits(Level level, Entity mob, Vec3 eye, Vec3 look, double d, Hold h, double logK) {
        // A zero, negative or NaN distance counts as fitting.
        if (!(d > 0.0)) {
            return true;
        }
        double s = Math.exp(logK + Math.log(d));
        double hw = h.uw() * s * 0.5;
        double hh = h.uh() * s * 0.5;
        // Half-extents that overflow to infinity count as not fitting.
        if (Double.isFinite(hw) && Double.isFinite(hh)) {
            double cx = eye.x + look.x * d;
            double cy = eye.y + look.y * d;
            double cz = eye.z + look.z * d;
            // Shrunk slightly so a box only touching a block face is not a collision.
            AABB box = new AABB(cx - hw, cy - hh, cz - hw, cx + hw, cy + hh, cz + hw).deflate(0.0001);
            // Volume above 4096, i.e. more than a 16×16×16 cube.
            if (box.getXsize() * box.getYsize() * box.getZsize() > BIG_BOX) {
                return PerspectiveGiants.noCollision(level, mob, box);
            }
            return level.noCollision(mob, box);
        }
        return false;
    }

    /**
     * A block trace along the look ray: the distance to the first solid
     * {@code surface}, how far chunks are {@code loaded}, and where content stops
     * being entity-{@code ticking}.
     */
    public record Trace(double surface, double loaded, double ticking) {}

    /** Marker hit that ends the walk at an unloaded chunk. */
    private static final BlockHitResult UNLOADED = BlockHitResult.miss(Vec3.ZERO, Direction.UP, BlockPos.ZERO);

    /** Walks the blocks along {@code look} up to {@code length} without loading chunks. */
    public static Trace trace(Level level, Vec3 eye, Vec3 look, double length, @Nullable Entity viewer) {
        // A zero, negative, NaN or infinite length walks nothing. No surface or ticking edge is
        // found, and loaded is the length clamped to at least 0, or 0 when infinite.
        if (length > MIN_DISTANCE && Double.isFinite(length)) {
            Vec3 end = eye.add(look.scale(length));
            ClipContext ctx = viewer != null
                    ? new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer)
                    : new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    CollisionContext.empty());
            Walk w = new Walk(level, eye, end, ctx);
            // The walk stops at the first non-null result from visit.
            BlockHitResult hit = BlockGetter.traverseBlocks(eye, end, w, Walk::visit, walk -> null);
            double surface = hit != null && hit != UNLOADED ? eye.distanceTo(hit.getLocation())
                    : Double.POSITIVE_INFINITY;
            // An unloaded chunk past the ray's end does not lengthen loaded.
            return new Trace(surface, Math.min(length, w.loaded), w.ticking);
        }
        return new Trace(Double.POSITIVE_INFINITY, Double.isFinite(length) ? Math.max(0.0, length) : 0.0,
                Double.POSITIVE_INFINITY);
    }

    /** The state of one trace: the current chunk and the loaded and ticking distances found so far. */
    private static final class Walk {
        final Level level;
        final Vec3 from;
        final Vec3 to;
        final ClipContext ctx;
        final @Nullable ServerLevel server;
        double loaded = Double.POSITIVE_INFINITY;
        double ticking = Double.POSITIVE_INFINITY;
        /**
         * The sentinel makes the first visited block fetch its chunk.
         */
        int chunkX = Integer.MIN_VALUE;
        int chunkZ = Integer.MIN_VALUE;
        @Nullable BlockGetter chunk;

        Walk(Level level, Vec3 from, Vec3 to, ClipContext ctx) {
            this.level = level;
            this.from = from;
            this.to = to;
            this.ctx = ctx;
            server = level instanceof ServerLevel s ? s : null;
        }

        @Nullable BlockHitResult visit(BlockPos pos) {
            // An arithmetic shift floors, so negative coordinates map to the right chunk.
            int cx = pos.getX() >> 4;
            int cz = pos.getZ() >> 4;
            if (cx != chunkX || cz != chunkZ) {
                chunkX = cx;
                chunkZ = cz;
                // Only fetched on a chunk change; a null chunk is treated as unloaded and ends the
                // walk.
                chunk = level.getChunkForCollisions(cx, cz);
                // Distance to the block, less half its diagonal.
                double at = Math.max(0.0, from.distanceTo(Vec3.atCenterOf(pos)) - 0.87);
                if (chunk == null) {
                    loaded = at;
                    return UNLOADED;
                }
                // Only the first non-ticking chunk is recorded, and only on a server level.
                if (server != null && ticking == Double.POSITIVE_INFINITY && !server.isPositionEntityTicking(pos)) {
                    ticking = at;
                }
            }
            if (!level.isOutsideBuildHeight(pos) && chunk != null) {
                BlockState state = chunk.getBlockState(pos);
                if (state.isAir()) {
                    return null;
                }
                VoxelShape shape = ctx.getBlockShape(state, level, pos);
                // The shape may still miss the ray inside this block, giving null and continuing
                // the walk.
                return shape.isEmpty() ? null : shape.clip(from, to, pos);
            }
            return null;
        }
    }
}
