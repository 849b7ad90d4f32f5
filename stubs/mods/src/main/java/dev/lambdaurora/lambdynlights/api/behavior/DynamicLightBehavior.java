// Stand-in for LambDynamicLights's DynamicLightBehavior: only what this mod calls.
package dev.lambdaurora.lambdynlights.api.behavior;

import net.minecraft.core.BlockPos;

/** A light source not tied to an entity. */
public interface DynamicLightBehavior {
    /** The light level at a block, given how fast light falls off with distance. */
    double lightAtPos(BlockPos pos, double falloffRatio);

    BoundingBox getBoundingBox();

    /** True once after each change. */
    boolean hasChanged();

    boolean isRemoved();

    /** The block box the light reaches, corners included. */
    record BoundingBox(int startX, int startY, int startZ, int endX, int endY, int endZ) {
    }
}
