// Stand-in for Minecraft's BlockPosTracker: only what this mod calls.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos;
    }

    /**
     * Minecraft's reports this exact point; here, its block's center.
     */
    public BlockPosTracker(Vec3 pos) {
        this(BlockPos.containing(pos.x, pos.y, pos.z));
    }

    @Override
    public Vec3 currentPosition() {
        return Vec3.atCenterOf(pos);
    }

    @Override
    public BlockPos currentBlockPosition() {
        return pos;
    }
}
