package com.milelor.fwip.dart.behavior.elemental;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A piece of the Vine Dart's temporary vine: a wall vine clinging to the faces the vine block names, or a
 * {@link #HANGING} strand piece under a ceiling, each hanging from the one above it. It never spreads; the Vine
 * Dart marks it {@link #WITHERED} shortly before the ledger takes it away.
 */
public class DartVineBlock extends VineBlock {

    /** A ceiling strand piece rather than a wall vine. */
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
    /** Drawn dry and brown: the vine is about to go. */
    public static final BooleanProperty WITHERED = BooleanProperty.create("withered");

    /** A thin strand down the middle of the cell. */
    private static final VoxelShape STRAND = Block.box(6, 0, 6, 10, 16, 10);

    public DartVineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HANGING, false).setValue(WITHERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HANGING, WITHERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HANGING) ? STRAND : super.getShape(state, level, pos, context);
    }

    /**
     * A strand piece hangs from another piece or from the underside of a sturdy block; a wall piece needs a sturdy
     * face behind one of the faces it clings to.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(HANGING)) {
            BlockPos above = pos.above();
            BlockState up = level.getBlockState(above);
            return up.is(this) || up.isFaceSturdy(level, above, Direction.DOWN);
        }
        for (Direction face : Direction.values()) {
            if (face == Direction.DOWN || !state.getValue(VineBlock.getPropertyForFace(face))) continue;
            BlockPos behind = pos.relative(face);
            if (level.getBlockState(behind).isFaceSturdy(level, behind, face.getOpposite())) return true;
        }
        return false;
    }

    /** A piece that lost its hold drops away; the ledger restores what was there. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction directionToNeighbour, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return canSurvive(state, level, pos) ? state : Blocks.AIR.defaultBlockState();
    }
}
