package com.milelor.fwip.dart.behavior.absurd.planet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** Rules for turning "you were looking at this face" into a placed block
 *  state + rotation. */
final class PlanetPlacement {
    private PlanetPlacement() {
    }

    /** Normalized default state: axis Y, facing south or up, floor
     *  attachment, not hanging, not waterlogged. */
    static BlockState stateFor(Block block, Direction face, Vec3 lookLocal) {
        // face and lookLocal play no part here; the state is the same for every face.
        BlockState s = block.defaultBlockState();
        if (s.hasProperty(BlockStateProperties.AXIS)) {
            s = s.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
        }
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            s = s.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        if (s.hasProperty(BlockStateProperties.FACING)) {
            s = s.setValue(BlockStateProperties.FACING, Direction.UP);
        }
        if (s.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            s = s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR);
        }
        if (s.hasProperty(BlockStateProperties.HANGING)) {
            s = s.setValue(BlockStateProperties.HANGING, Boolean.FALSE);
        }
        if (s.hasProperty(BlockStateProperties.WATERLOGGED)) {
            s = s.setValue(BlockStateProperties.WATERLOGGED, Boolean.FALSE);
        }
        return s;
    }

    /** Among rotations landing the block's UP on the face, the one whose
     *  front (default south) is most opposed to the look direction, i.e.
     *  faces the player; defaults to {@link PlanetRotations#up}. */
    static int rotationFor(BlockState state, Direction face, Vec3 lookLocal) {
        int best = PlanetRotations.up(face);
        // Starts below -1, so for a unit look vector the first matching rotation always replaces
        // it.
        double bestDot = -2.0;
        for (int r = 0; r < PlanetRotations.COUNT; r++) {
            // Exactly four rotations take UP to a given face; they differ by a turn about it.
            if (PlanetRotations.rotate(r, Direction.UP) != face) {
                continue;
            }
            Direction f = PlanetRotations.rotate(r, Direction.SOUTH);
            // Negated dot of front and look: 1 when the front points straight back at the viewer.
            double dot = -(f.getStepX() * lookLocal.x + f.getStepY() * lookLocal.y
                    + f.getStepZ() * lookLocal.z);
            // Strict comparison keeps the earliest table entry on a tie.
            if (dot > bestDot) {
                bestDot = dot;
                best = r;
            }
        }
        return best;
    }
}
