// Stand-in for Minecraft's BlockGetter: only what this mod calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something blocks can be read from. */
public interface BlockGetter {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Walks the blocks the segment from {@code from} to {@code to} passes through, in order, until
     * {@code visitor} returns non-null; {@code onMiss} answers when none did.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor,
            Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T first = visitor.apply(context, pos);
        if (first != null) {
            return first;
        }
        int sx = (int) Math.signum(dx);
        int sy = (int) Math.signum(dy);
        int sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0D - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double ty = tdy * (sy > 0 ? 1.0D - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tz = tdz * (sz > 0 ? 1.0D - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        while (tx <= 1.0D || ty <= 1.0D || tz <= 1.0D) {
            if (tx < ty) {
                if (tx < tz) {
                    x += sx;
                    tx += tdx;
                } else {
                    z += sz;
                    tz += tdz;
                }
            } else if (ty < tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
            T r = visitor.apply(context, pos.set(x, y, z));
            if (r != null) {
                return r;
            }
        }
        return onMiss.apply(context);
    }

    /** Called for each block a moving box passes; returning false stops the walk. */
    @FunctionalInterface
    interface BlockStepVisitor {
        boolean visit(BlockPos pos, int step);
    }

    /** Visits the blocks a box moving from {@code from} to {@code to} touches. */
    static boolean forEachBlockIntersectedBetween(Vec3 from, Vec3 to, AABB box, BlockStepVisitor visitor) {
        // Visits every block in the box that spans both the start and end boxes, and numbers each
        // block with its own step. Minecraft visits only the blocks the moving box actually passes
        // through.
        AABB swept = box.move(to.subtract(from)).minmax(box);
        int step = 0;
        for (int x = (int) Math.floor(swept.minX); x <= (int) Math.floor(swept.maxX); x++) {
            for (int y = (int) Math.floor(swept.minY); y <= (int) Math.floor(swept.maxY); y++) {
                for (int z = (int) Math.floor(swept.minZ); z <= (int) Math.floor(swept.maxZ); z++) {
                    if (!visitor.visit(new BlockPos(x, y, z), step++)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
