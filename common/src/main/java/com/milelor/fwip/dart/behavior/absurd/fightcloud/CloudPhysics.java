package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The cloud's little physics: slide-move a collision sphere through the world, bouncing off what
 * it hits.
 */
final class CloudPhysics {
    private CloudPhysics() {}

    /** Up-normal threshold above which a contact counts as ground. */
    private static final double GROUND_NORMAL = 0.5;

    record Step(Vec3 centre, Vec3 velocity, boolean onGround, @Nullable Vec3 wall) {}

    /** Move a sphere for one tick: swept in sub-steps (no tunnelling), depenetrated, velocity reflected/damped. */
    static Step move(Level level, Vec3 centre, Vec3 velocity, double radius, double wallBounce) {
        double x = centre.x, y = centre.y, z = centre.z;
        double vx = velocity.x, vy = velocity.y, vz = velocity.z;
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Each sub-step moves at most a quarter radius, and never less than 0.05 is used as the
        // step length. Example: radius 0.4 at speed 0.75 gives ceil(0.75 / 0.1) = 8 steps. The cap
        // of 16 means anything faster than 16 step-lengths per tick moves in larger jumps.
        int steps = Mth.clamp(Mth.ceil(speed / Math.max(0.05, radius * 0.25)), 1, 16);
        boolean ground = false;
        Vec3 wall = null;
        List<AABB> boxes = new ArrayList<>();
        for (int s = 0; s < steps; s++) {
            x += vx / steps;
            y += vy / steps;
            z += vz / steps;
            // Boxes are gathered again around each sub-step's new centre.
            boxes.clear();
            collect(level, x, y, z, radius, boxes);
            // A couple of passes: resolving one wall can push into the next (corners)
            for (int pass = 0; pass < 3; pass++) {
                boolean any = false;
                for (AABB b : boxes) {
                    // closest point on the box to the centre: only positive penetration is real
                    // (the candidate boxes cover a shell, the sphere may be nowhere near them)
                    double qx = Mth.clamp(x, b.minX, b.maxX);
                    double qy = Mth.clamp(y, b.minY, b.maxY);
                    double qz = Mth.clamp(z, b.minZ, b.maxZ);
                    double dx = x - qx, dy = y - qy, dz = z - qz;
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 >= radius * radius) continue;
                    double d = Math.sqrt(d2);
                    double nx, ny, nz; // contact normal, sphere ← surface
                    if (d < 1.0e-6) { // centre inside the box: shove out the top (up)
                        nx = 0; ny = 1; nz = 0;
                        // This makes pen = radius + (maxY - y), which puts the centre exactly at
                        // maxY + radius, resting on top of the box.
                        d = -(b.maxY - y);
                    } else {
                        nx = dx / d; ny = dy / d; nz = dz / d;
                    }
                    double pen = radius - d;
                    x += nx * pen; y += ny * pen; z += nz * pen;
                    double vn = vx * nx + vy * ny + vz * nz; // velocity into the surface
                    boolean isGround = ny >= GROUND_NORMAL;
                    // Velocity is changed only when moving into the surface. Velocity already
                    // leaving it is kept unchanged.
                    if (vn < 0) {
                        // Example on ground: vn = -0.5 gives e = 0.2, so the normal speed becomes
                        // +0.1. At vn = -0.2 it becomes 0.
                        double e = isGround ? (vn < -0.3 ? 0.2 : 0.0) : wallBounce; // soft landings don't bounce
                        vx -= nx * vn * (1 + e);
                        vy -= ny * vn * (1 + e);
                        vz -= nz * vn * (1 + e);
                    }
                    if (isGround) ground = true;
                    else if (Math.abs(ny) < GROUND_NORMAL) wall = new Vec3(nx, 0, nz);
                    any = true;
                }
                // Stop early once a pass finds no overlap.
                if (!any) break;
            }
        }
        return new Step(new Vec3(x, y, z), new Vec3(vx, vy, vz), ground, wall);
    }

    /** Does the sphere overlap any collision shape right now? */
    static boolean touchesBlocks(Level level, Vec3 centre, double radius) {
        List<AABB> boxes = new ArrayList<>();
        collect(level, centre.x, centre.y, centre.z, radius, boxes);
        for (AABB b : boxes) {
            double qx = Mth.clamp(centre.x, b.minX, b.maxX);
            double qy = Mth.clamp(centre.y, b.minY, b.maxY);
            double qz = Mth.clamp(centre.z, b.minZ, b.maxZ);
            double dx = centre.x - qx, dy = centre.y - qy, dz = centre.z - qz;
            // Same strict test as move(): a sphere exactly touching at its radius does not count.
            if (dx * dx + dy * dy + dz * dz < radius * radius) return true;
        }
        return false;
    }

    /**
     * Collision-shape boxes (world coords) that could touch a sphere of this radius at this centre.
     * The bound is deliberately a little generous (0.9 of a block): over-reported boxes merely fail
     * the exact test in {@link #move}, under-reported ones let the ball fall through a block.
     */
    private static void collect(Level level, double cx, double cy, double cz, double r, List<AABB> out) {
        int x0 = Mth.floor(cx - r), x1 = Mth.floor(cx + r);
        // One extra row below: fences and walls reach up to 1.5 blocks out of their cell.
        int y0 = Mth.floor(cy - r) - 1, y1 = Mth.floor(cy + r);
        int z0 = Mth.floor(cz - r), z1 = Mth.floor(cz + r);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // A cell's centre lies at most about 0.866 (half the cube diagonal) from any part of it,
        // so a margin of 0.9 never drops a cell the sphere reaches.
        double r2 = (r + 0.9) * (r + 0.9);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    double bx = x + 0.5 - cx, by = y + 0.5 - cy, bz = z + 0.5 - cz;
                    if (y > y0 && bx * bx + by * by + bz * bz > r2) continue; // corner outside the rounded bound
                    p.set(x, y, z);
                    // isLoaded is checked before getBlockState so unloaded space is never read. A
                    // full block stands in, keeping the sphere out of it.
                    if (!level.isLoaded(p)) {
                        // unloaded space counts as solid
                        out.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
                        continue;
                    }
                    BlockState state = level.getBlockState(p);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(level, p, CollisionContext.empty());
                    if (shape.isEmpty()) continue;
                    // Collision-shape boxes are block-local and are shifted to world coordinates.
                    for (AABB b : shape.toAabbs()) out.add(b.move(x, y, z));
                }
    }
}
