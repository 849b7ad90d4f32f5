package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Helpers shared by the block-planting darts: placement checks, ledgered placement, the
 *  early-removal hook and the face-attached shapes. */
public final class Trap1Blocks {
    /**
     * Static helpers only.
     */
    private Trap1Blocks() {}

    /** The cell is free for a ledgered plant: loaded, in build height and world border, not fluid, air or replaceable. */
    public static boolean free(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)
            || !level.getWorldBorder().isWithinBounds(pos)) return false;
        BlockState s = level.getBlockState(pos);
        // A cell holding fluid is refused even if its block is replaceable.
        if (!s.getFluidState().isEmpty()) return false;
        return s.isAir() || s.canBeReplaced();
    }

    /** The block behind {@code pos} (facing) must sturdily support the face we attach to. */
    public static boolean supported(LevelReader level, BlockPos pos, Direction facing) {
        // The support is the block behind the spring. Its face toward the spring must give centre
        // support.
        BlockPos support = pos.relative(facing.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, facing, SupportType.CENTER);
    }

    /** Places {@code state} as a ledgered world change; false when Protection refuses or placing fails. */
    public static boolean place(ServerLevel level, BlockPos pos, BlockState state, String owner,
                                int ticks, @Nullable Entity shooter, Direction against) {
        if (!Protection.canPlace(level, pos, state, shooter, against)) return false;
        return WorldChangeLedger.place(level, pos, state, owner, ticks, null, Block.UPDATE_ALL);
    }

    /** A planted block was removed: once the current work is done, restore the ledger entry if the
     *  cell is now air, or forget it if something else took its place. */
    public static void removedEarly(ServerLevel level, BlockPos pos, Block self) {
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e == null) return;
        // The position is copied because the deferred task may run after a mutable pos has been
        // reused.
        BlockPos p = pos.immutable();
        // This runs later on the server thread. The ledger and the block are checked again at that
        // point, since either may have changed.
        level.getServer().execute(() -> {
            WorldChangeLedger.Entry now = WorldChangeLedger.entry(level, p);
            if (now == null) return;
            BlockState here = level.getBlockState(p);
            // If the planted block is back in the cell, the entry is kept.
            if (here.is(self)) return;
            if (here.isAir()) WorldChangeLedger.restore(level, p); else WorldChangeLedger.forget(level, p);
        });
    }

    /** The slim box a face-planted trap block occupies, expressed from the attached face. */
    public static VoxelShape faceBox(Direction facing, double w, double h) {
        // The box is w sixteenths wide, centred on the face, and h deep from it. For example, w =
        // 6 spans 5 to 11.
        double a = (16.0 - w) / 2.0, b = (16.0 + w) / 2.0;
        return switch (facing) {
            case UP -> Block.box(a, 0, a, b, h, b);
            case DOWN -> Block.box(a, 16.0 - h, a, b, 16.0, b);
            case NORTH -> Block.box(a, a, 16.0 - h, b, b, 16.0);
            case SOUTH -> Block.box(a, a, 0, b, b, h);
            case WEST -> Block.box(16.0 - h, a, a, 16.0, b, b);
            case EAST -> Block.box(0, a, a, h, b, b);
        };
    }
}
