// Stand-in for Minecraft's LevelReader: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;

/** A block source with a height range and loaded chunks. */
public interface LevelReader extends BlockGetter {
    int getMinY();

    int getMaxY();

    DimensionType dimensionType();

    boolean isClientSide();

    boolean hasChunkAt(BlockPos pos);

    /** Whether the chunk holding block column (x, z) is loaded. */
    default boolean hasChunkAt(int x, int z) {
        return hasChunkAt(new BlockPos(x, getMinY(), z));
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    default boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }
}
