package com.milelor.fwip.dart.behavior.absurd.possessed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Finds and verifies seating spots for a building shape — pure geometry/physics checks, no state of its own. */
final class SitSpots {

    private SitSpots() {
    }

    /** Nearest spot within [radius] whose base columns stand on sturdy ground with the whole body in replaceable
     *  blocks; null when none fits or the check budget runs out. */
    static @Nullable BlockPos find(ServerLevel level, BuildingShape shape, int rot, BlockPos around, int radius,
            UUID pet, @Nullable Entity self, int budget) {
        List<int[]> base = baseColumns(shape, rot);
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps columns inside a disc, not a square: with radius 2, offset (1,1) passes
                // since 2 <= 4, while (2,1) is dropped since 5 > 4. A negative radius yields no
                // candidates and so null.
                if (dx * dx + dz * dz > radius * radius) continue;
                // Each column is tried from three blocks below to two above the centre.
                for (int dy = -3; dy <= 2; dy++) candidates.add(around.offset(dx, dy, dz));
            }
        }
        // The squared distance already counts height, and the extra half per block of |dy| favours
        // the same level. A spot one below scores 1 + 0.5 = 1.5, while one to the side scores 1.
        candidates.sort((first, second) -> {
            double da = first.distSqr(around) + Math.abs(first.getY() - around.getY()) * 0.5;
            double db = second.distSqr(around) + Math.abs(second.getY() - around.getY()) * 0.5;
            return Double.compare(da, db);
        });
        // A one-element array so every fits call draws down the same budget.
        long[] left = {budget};
        for (BlockPos origin : candidates) {
            // The budget is checked only between candidates, so one fits call may drive it below
            // zero. A budget of zero or less returns null before any check.
            if (left[0] <= 0L) return null;
            if (fits(level, shape, rot, origin, base, pet, self, left)) return origin;
        }
        return null;
    }

    /** Rotated XZ cells of the lowest base layer — the shape rests on ground through these. */
    static List<int[]> baseColumns(BuildingShape shape, int rot) {
        List<int[]> out = new ArrayList<>();
        int base = shape.minBaseY();
        for (int x = 0; x < shape.sx(); x++) {
            for (int z = 0; z < shape.sz(); z++) {
                // Only columns whose base sits at the lowest layer carry the shape. Higher base
                // cells hang over air.
                if (shape.baseY(x, z) != base) continue;
                BlockPos rotated = shape.rotated(new BlockPos(x, base, z), rot);
                out.add(new int[] {rotated.getX(), rotated.getZ()});
            }
        }
        return out;
    }

    /** True when [origin] holds the whole body: base on sturdy loaded ground, all shape blocks replaceable, and no
     *  other living entity standing in a shape cell. Each checked block is charged against [left]. */
    static boolean fits(ServerLevel level, BuildingShape shape, int rot, BlockPos origin, List<int[]> base,
            UUID pet, @Nullable Entity self, long[] left) {
        // The ground row is the layer just under the lowest base layer.
        int groundY = origin.getY() + shape.minBaseY() - 1;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int[] column : base) {
            // The charge is taken before the check, so a rejected column still costs one.
            left[0]--;
            cell.set(origin.getX() + column[0], groundY, origin.getZ() + column[1]);
            // Unloaded ground rejects the spot before the block state is read.
            if (!level.isLoaded(cell)) return false;
            BlockState ground = level.getBlockState(cell);
            if (!ground.isFaceSturdy(level, cell, Direction.UP)) return false;
        }
        for (int i = 0; i < shape.size(); i++) {
            left[0]--;
            if (!BuildingWorld.replaceable(level, BuildingWorld.worldPos(shape, i, origin, rot), pet)) return false;
        }
        // A coarse box over the rotated footprint and full height. standsInCell then drops
        // entities that only sit in its empty corners.
        AABB box = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + shape.rsx(rot), origin.getY() + shape.sy(), origin.getZ() + shape.rsz(rot));
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != self && other.isAlive() && !other.isSpectator())) {
            if (standsInCell(shape, rot, origin, living.getBoundingBox())) return false;
        }
        return true;
    }

    /** Whether the AABB actually intersects an occupied shape cell, so an entity merely near it does not block seating. */
    static boolean standsInCell(BuildingShape shape, int rot, BlockPos origin, AABB entityBox) {
        for (int x = Mth.floor(entityBox.minX); x <= Mth.floor(entityBox.maxX); x++) {
            for (int y = Mth.floor(entityBox.minY); y <= Mth.floor(entityBox.maxY); y++) {
                for (int z = Mth.floor(entityBox.minZ); z <= Mth.floor(entityBox.maxZ); z++) {
                    int rx = x - origin.getX();
                    int rz = z - origin.getZ();
                    // Cells outside the rotated footprint are ignored.
                    if (rx < 0 || rz < 0 || rx >= shape.rsx(rot) || rz >= shape.rsz(rot)) continue;
                    BlockPos local = shape.unrotated(new BlockPos(rx, y - origin.getY(), rz), rot);
                    // Skips positions where the shape reports a negative value, which are cells it
                    // does not fill.
                    if (shape.at(local) < 0) continue;
                    // The cell is shrunk by 0.02, so a box that only touches a face does not
                    // count. An entity with maxX 5.0 misses cell x=5, which then starts at 5.02.
                    if (entityBox.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1).deflate(0.02))) return true;
                }
            }
        }
        return false;
    }

    /** Where the body at [origin] ends up: [origin] while a base column rests on a collidable block, otherwise a
     *  settle downward (at most 16 steps) until it rests or the next step down is blocked. */
    static BlockPos inPlace(ServerLevel level, BuildingShape shape, int rot, BlockPos origin, UUID pet) {
        List<int[]> base = baseColumns(shape, rot);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        BlockPos at = origin;
        // After 16 descents the current position is returned, even with nothing beneath it.
        for (int step = 0; step < 16; step++) {
            int groundY = at.getY() + shape.minBaseY() - 1;
            boolean rests = false;
            for (int[] column : base) {
                cell.set(at.getX() + column[0], groundY, at.getZ() + column[1]);
                BlockState ground = level.getBlockState(cell);
                // Any collision shape counts as resting here, a looser test than the sturdy-face
                // test in fits.
                if (!ground.getCollisionShape(level, cell).isEmpty()) {
                    rests = true;
                    break;
                }
            }
            if (rests) return at;
            BlockPos below = at.below();
            boolean blocked = false;
            // The body drops only if every shape cell is replaceable one block lower.
            for (int i = 0; i < shape.size() && !blocked; i++) {
                if (!BuildingWorld.replaceable(level, BuildingWorld.worldPos(shape, i, below, rot), pet)) blocked = true;
            }
            if (blocked) return at;
            at = below;
        }
        return at;
    }
}
