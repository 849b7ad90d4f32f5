// Stand-in for Minecraft's BlockUtil: only what this mod calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;

public final class BlockUtil {
    private BlockUtil() {
    }

    /** The offset from one position to another, each axis clamped and packed into one int (8 bits each, signed). */
    public static int clampedPackDifferenceInPosition(BlockPos from, BlockPos to, int maxX, int maxY, int maxZ) {
        int dx = Mth.clamp(to.getX() - from.getX(), -maxX, maxX);
        int dy = Mth.clamp(to.getY() - from.getY(), -maxY, maxY);
        int dz = Mth.clamp(to.getZ() - from.getZ(), -maxZ, maxZ);
        return (dx & 0xFF) << 16 | (dy & 0xFF) << 8 | dz & 0xFF;
    }
}
