package com.milelor.fwip.dart.behavior.absurd.planet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A rolling sphere moving over the terrain under its own momentum: it
 *  accelerates toward where it wants to go, climbs steps, rolls off ledges,
 *  floats on water and sinks slowly in lava. Pure geometry over a
 *  {@link Level}; it plans only the centre X/Y/Z.
 *
 *  The support is computed from the curved sphere against the block
 *  surfaces, using a mutable collision cursor. */
public final class PlanetMotion {

    /**
     * Centre position and velocity, in blocks and blocks per tick; the sphere's bottom is y -
     * radius.
     */
    public double x, y, z, vx, vy, vz;
    public double radius = 2.5;
    public boolean onGround, inWater, inLava, landed, blocked;
    /** Top of the surface currently supporting the sphere. */
    public double supportTop = Double.NEGATIVE_INFINITY;
    /** Distance the centre advanced this {@link #step}. */
    public double movedX, movedZ;

    // Tunables.
    public double gravity = 0.08;
    public double drag = 0.98;
    public double stepHeight = 1.0;
    public double climbSpeed = 0.35;
    /** Centre height above waterline, as a fraction of radius. */
    public double floatAbove = 0.4;
    /** Float bob: amplitude (blocks) and period (ticks). */
    public double bob = 0.08;
    public int bobPeriod = 40;

    /**
     * One shared cursor serves every world lookup, and touch and hit below are fields too, so one
     * instance must not run two queries at once.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private static final double EPS = 0.0001;

    /** Advance one tick. {@code accel} is the blend toward the wanted
     *  horizontal velocity (0..1; it is scaled down in water and in the air). */
    public void step(Level level, double wantVx, double wantVz, double accel, long gameTime) {
        landed = false;
        leftLedge = false;
        blocked = false;
        // Airborne, or grounded with no support on record, supportTop becomes the lowest bottom
        // seen so far; it never rises in this branch.
        if (!onGround || supportTop == Double.NEGATIVE_INFINITY) {
            supportTop = Math.min(supportTop == Double.NEGATIVE_INFINITY ? y - radius : supportTop, y - radius);
        }

        // Water is sought below the bottom by this tick's fall, one more gravity step and a block,
        // so a falling sphere sees the surface before passing it: y=10, radius 2.5, vy=-0.5 scans
        // down to 5.92. Lava is sought only to the bottom.
        double waterTop = fluidSurface(level, FluidTags.WATER, y - radius - Math.max(0, -vy) - gravity - 1);
        double lavaTop = fluidSurface(level, FluidTags.LAVA, y - radius);
        inWater = waterTop > y - radius;
        // Water wins when both are present.
        inLava = !inWater && lavaTop > y - radius;

        // Horizontal: full response on land, weaker in water, weakest in
        // the air.
        double a = inWater ? accel * 0.6 : (onGround ? accel : accel * 0.25);
        // Blend toward the wanted speed; accel 0.5 gives 0.5 on land, 0.3 in water and 0.125 in
        // the air.
        vx += (wantVx - vx) * a;
        vz += (wantVz - vz) * a;

        // Horizontal movement with wall collision: full step, then an axis-
        // only fallback (slide along a wall), then stop.
        double maxTop = (onGround ? supportTop : y - radius) + stepHeight + 0.05;
        double ox = x, oz = z;
        // Step reach counts from the remembered support when grounded, else from the bottom; the
        // extra 0.05 lets a surface exactly stepHeight up pass the top > maxTop test.
        if (Math.abs(vx) > EPS || Math.abs(vz) > EPS) {
            // Diagonal first; X alone is tried before Z, so X wins when each axis would work
            // alone.
            if (!tryMove(level, x + vx, z + vz, maxTop)) {
                boolean movedX = Math.abs(vx) > EPS && tryMove(level, x + vx, z, maxTop);
                boolean movedZ = !movedX && Math.abs(vz) > EPS && tryMove(level, x, z + vz, maxTop);
                // Set whenever the full move fails, even if a slide succeeds.
                blocked = true;
                if (!movedX && !movedZ) {
                    // Neither axis moved: keep a fifth of the speed rather than zero it.
                    vx *= 0.2;
                    vz *= 0.2;
                } else if (movedX) {
                    // Sliding along X: drop the blocked Z speed.
                    vz = 0;
                } else {
                    vx = 0;
                }
            }
        }
        // These are the fields again; the booleans of the same name shadowed them only inside the
        // block above.
        movedX = x - ox;
        movedZ = z - oz;

        // Vertical.
        if (inWater) {
            // waterTop 64.9, radius 2.5 and floatAbove 0.4 give 65.9, plus up to ±bob over
            // bobPeriod ticks; the period is clamped to 1 so it never divides by zero.
            double target = waterTop + radius * floatAbove
                    + Math.sin(gameTime * Math.PI * 2 / Math.max(1, bobPeriod)) * bob;
            // Spring toward the target, then damp each tick.
            vy += (target - y) * 0.08;
            vy *= 0.82;
            // Settling never buries the ball: near the surface it only
            // stops sinking and holds.
            double deepest = target - radius;
            // Only a step that would cross below the deepest allowed centre is cut short to land
            // on it.
            if (y >= deepest && y + vy < deepest) vy = deepest - y;
        } else if (inLava) {
            // Dense and viscous: it sinks toward the bed at a low crawl.
            vy = Math.max(vy - gravity * 0.2, -lavaSink);
            // Each tick adds a fifth of gravity (0.016) downward, capped at lavaSink, then loses
            // 5%.
            vy *= 0.95;
        } else {
            // Gravity, then drag: from rest vy is -0.0784 after one tick.
            vy = (vy - gravity) * drag;
            // A body falling onto a water surface is clamped just above the
            // float level so it reaches the surface and settles there.
            double deepest = waterTop + radius * floatAbove - radius;
            if (waterTop > Double.NEGATIVE_INFINITY && y + vy < deepest) {
                // The min with 0 means this only slows a fall; it never lifts a sphere already
                // below the float level.
                vy = Math.min(0, deepest - y);
            }
        }
        double newY = y + vy;
        // Resolve support over the whole swept span so a fast hit still lands.
        double rest = support(level, x, z, Math.min(y, newY), maxTop);
        // Read lastTop right away; the next support call overwrites it.
        double restTop = lastTop;
        // rest is -infinity when no column in reach had a usable surface.
        if (newY <= rest + EPS && rest > Double.NEGATIVE_INFINITY) {
            // Support above the centre means a step to climb: a 1-block rise at climbSpeed 0.35
            // takes three ticks (0.35, 0.70, 1.0).
            if (rest - y > EPS) {
                // Climb at a bounded rate so mounting a step reads as a
                // push, not a teleport.
                newY = Math.min(rest, y + climbSpeed);
                vy = 0;
            } else {
                // Only a fall faster than 0.2 blocks/tick counts as a landing; landSpeed keeps its
                // speed as a positive value.
                if (!onGround && vy < -0.2) {
                    landed = true;
                    landSpeed = -vy;
                }
                newY = rest;
                vy = 0;
            }
            onGround = true;
            // Remember the true surface top (fractional shapes included).
            supportTop = restTop;
        } else {
            // Floating with near-zero vertical speed counts as grounded and keeps supportTop.
            boolean floatingHere = inWater && Math.abs(vy) < 0.05;
            // Ledge rule: leaving the ground while moving horizontally with
            // the support more than half a block below counts as walking off.
            if (onGround && !floatingHere && !inWater
                    && (Math.abs(movedX) > 0.01 || Math.abs(movedZ) > 0.01)
                    && rest < y - 0.5) {
                // Cleared at the start of every step, so it holds for one step only.
                leftLedge = true;
            }
            onGround = floatingHere;
            if (!floatingHere) supportTop = Double.NEGATIVE_INFINITY;
        }
        // Ceiling: a solid block above stops a rising ball. Water above
        // has no collision shape and never reads as a wall.
        if (vy > 0 && ceiling(level, x, newY, z)) {
            // The whole vertical move is undone, not cut to the ceiling.
            vy = 0;
            newY = y;
        }
        y = newY;
    }

    /** Downward speed at the last landing. */
    public double landSpeed;
    /** Set when the sphere walked off a ledge this step. */
    public boolean leftLedge;

    /**
     * Commits only x and z. The wall test runs at the supported height at the new spot, so a step
     * within maxTop is climbed rather than treated as a wall.
     */
    private boolean tryMove(Level level, double nx, double nz, double maxTop) {
        double rest = support(level, nx, nz, y, maxTop);
        double at = Math.max(y, rest); // walking up a step is allowed
        if (wall(level, nx, nz, at, maxTop)) return false;
        x = nx;
        z = nz;
        return true;
    }

    /** Surface top of the block that gave the last {@link #support} result. */
    private double lastTop;

    /** Highest centre height at which the sphere at (cx,cz) touches a block
     *  surface between {@code floor} and {@code maxTop}, or
     *  {@code NEGATIVE_INFINITY} if nothing is in reach. Also records the
     *  touched surface's top in {@link #lastTop}. */
    public double support(Level level, double cx, double cz, double floor, double maxTop) {
        // Columns are tested against the circle of radius r; the first usable surface scanning
        // down from maxTop ends a column.
        double r = radius;
        double best = Double.NEGATIVE_INFINITY;
        lastTop = Double.NEGATIVE_INFINITY;
        int bx0 = (int) Math.floor(cx - r), bx1 = (int) Math.floor(cx + r);
        int bz0 = (int) Math.floor(cz - r), bz1 = (int) Math.floor(cz + r);
        // Scans from maxTop down to 1.5 below the lowest bottom: floor 70 and r 2.5 start at block
        // 66.
        int by0 = (int) Math.floor(floor - r - 1.5), by1 = (int) Math.floor(maxTop);
        BlockState state;
        VoxelShape shape;
        for (int bx = bx0; bx <= bx1; bx++)
            for (int bz = bz0; bz <= bz1; bz++) {
                // Horizontal distance from the centre to the column's footprint, 0 when the centre
                // is over it.
                double hx = Math.max(Math.max(bx - cx, cx - (bx + 1)), 0);
                double hz = Math.max(Math.max(bz - cz, cz - (bz + 1)), 0);
                double d2 = hx * hx + hz * hz;
                if (d2 >= r * r) continue;
                // Vertical chord of the sphere at that distance; a gap shorter than this cannot
                // hold the sphere over the column.
                double room = 2 * Math.sqrt(r * r - d2); // clearance to touch this column
                double ceil = Double.POSITIVE_INFINITY;
                for (int by = by1; by >= by0; by--) {
                    cursor.set(bx, by, bz);
                    state = level.getBlockState(cursor);
                    if (state.isAir()) continue;
                    shape = state.getCollisionShape(level, cursor, CollisionContext.empty());
                    if (shape.isEmpty()) continue;
                    double top = by + shape.max(Direction.Axis.Y);
                    // A surface above the sphere's bottom only counts if the
                    // column above it leaves room for the sphere.
                    boolean stepUp = top > y - r + 0.001;
                    // A rejected surface becomes the ceiling for those below it, measured at its
                    // shape's bottom.
                    if (top > maxTop || (stepUp && ceil - top < room)) {
                        ceil = Math.min(ceil, by + shape.min(Direction.Axis.Y));
                        continue;
                    }
                    double h;
                    // Centre height on a flat top at distance d: r 2.5 gives top+2.5 at d 0 and
                    // top+2 at d 1.5. Only the shared full-cube instance takes this path; other
                    // shapes are measured box by box, which gives the same height for a unit box.
                    if (shape == Shapes.block()) {
                        h = top + Math.sqrt(r * r - (hx * hx + hz * hz));
                    } else {
                        h = touchShape(shape, bx, by, bz, cx, cz, r);
                    }
                    if (h > best) {
                        best = h;
                        lastTop = top;
                    }
                    // Only the highest qualifying surface in a column is considered.
                    break;
                }
            }
        return best;
    }

    /**
     * Written from inside lambdas, which cannot assign captured locals.
     */
    private double touch;
    private boolean hit;

    /** Highest sphere centre height at (cx,cz) when resting on a general
     *  shape in this column: the max over its boxes. Box coordinates are
     *  block-local, so the test shifts by the block position. */
    private double touchShape(VoxelShape shape, int bx, int by, int bz, double cx, double cz, double r) {
        // Stays -infinity if no box of the shape is within reach.
        touch = Double.NEGATIVE_INFINITY;
        shape.forAllBoxes((ax0, ay0, az0, ax1, ay1, az1) -> {
            double hx = Math.max(Math.max(bx + ax0 - cx, cx - (bx + ax1)), 0);
            double hz = Math.max(Math.max(bz + az0 - cz, cz - (bz + az1)), 0);
            double d2 = hx * hx + hz * hz;
            if (d2 >= r * r) {
                return;
            }
            double h = by + ay1 + Math.sqrt(r * r - d2);
            if (h > touch) {
                touch = h;
            }
        });
        return touch;
    }

    /** Wall test: any solid block whose box is within 0.99·radius of the
     *  body centre. */
    private boolean wall(Level level, double cx, double cz, double cy, double maxTop) {
        // 0.99 of the radius, so the block the sphere rests on, exactly one radius below the
        // centre, and faces it merely touches are not walls.
        double r = radius * 0.99;
        int bx0 = (int) Math.floor(cx - r), bx1 = (int) Math.floor(cx + r);
        int bz0 = (int) Math.floor(cz - r), bz1 = (int) Math.floor(cz + r);
        int by0 = (int) Math.floor(Math.min(maxTop, cy - r)), by1 = (int) Math.floor(cy + r);
        BlockState state;
        VoxelShape shape;
        for (int bx = bx0; bx <= bx1; bx++)
            for (int bz = bz0; bz <= bz1; bz++)
                for (int by = by0; by <= by1; by++) {
                    double hx = Math.max(Math.max(bx - cx, cx - (bx + 1)), 0);
                    double hy = Math.max(Math.max(by - cy, cy - (by + 1)), 0);
                    double hz = Math.max(Math.max(bz - cz, cz - (bz + 1)), 0);
                    // Sphere-to-cell distance; cells outside the reduced radius are skipped before
                    // any lookup.
                    if (hx * hx + hy * hy + hz * hz >= r * r) continue;
                    cursor.set(bx, by, bz);
                    state = level.getBlockState(cursor);
                    if (state.isAir()) continue;
                    shape = state.getCollisionShape(level, cursor, CollisionContext.empty());
                    if (shape.isEmpty()) continue;
                    if (shape == Shapes.block()) return true;
                    // Exact test for shaped surfaces (stairs, slab caps):
                    // a body resting ON the cap touches nothing; one
                    // pushing into its rim does.
                    hit = false;
                    // The loop counters change, so the lambda needs effectively final copies.
                    double rr = r, px = cx, py = cy, pz = cz;
                    int fx = bx, fy = by, fz = bz;
                    shape.forAllBoxes((ax0, ay0, az0, ax1, ay1, az1) -> {
                        // One touching box is enough.
                        if (hit) return;
                        double dx = Math.max(Math.max(fx + ax0 - px, px - (fx + ax1)), 0);
                        double dy = Math.max(Math.max(fy + ay0 - py, py - (fy + ay1)), 0);
                        double dz = Math.max(Math.max(fz + az0 - pz, pz - (fz + az1)), 0);
                        if (dx * dx + dy * dy + dz * dz < rr * rr) hit = true;
                    });
                    if (hit) return true;
                }
        return false;
    }

    /** Is the block one radius above the centre solid? */
    private boolean ceiling(Level level, double cx, double cy, double cz) {
        // set with doubles floors each coordinate; only the single cell above the centre column is
        // tested.
        cursor.set(cx, cy + radius, cz);
        BlockState state = level.getBlockState(cursor);
        return !state.isAir() && !state.getCollisionShape(level, cursor, CollisionContext.empty()).isEmpty();
    }

    /** Surface height of the fluid column under (x,z), scanning from the
     *  top downward, or {@code NEGATIVE_INFINITY} if none is found. */
    private double fluidSurface(Level level, TagKey<Fluid> tag, double below) {
        // Scans the column at the current centre from the sphere's top down and returns the first
        // match, the highest one.
        int top = (int) Math.floor(y + radius);
        int bottom = (int) Math.floor(Math.min(below, y - radius));
        for (int by = top; by >= bottom; by--) {
            cursor.set(x, by, z);
            FluidState fluid = level.getFluidState(cursor);
            if (fluid.is(tag)) {
                // Surface height is the cell's y plus the fluid's filled height.
                return by + fluid.getHeight(level, cursor);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    /** Maximum sink speed in lava, blocks/tick. */
    public double lavaSink = 0.02;
}
