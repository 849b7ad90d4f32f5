package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.world.WorldChangeLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible redstone token a tripped cord leaves in front of each anchor: it powers the block the dart is
 * stuck in ({@link #FACING} points away from it) and everything beside the token with the Tripwire Dart's
 * {@code pulseStrength}, until its scheduled tick takes it away.
 */
public class TripwirePulseBlock extends Block {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public TripwirePulseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return TripwireDart.get().pulseStrength();
    }

    /** Strong power only into the anchor, the block behind the token. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == state.getValue(FACING) ? TripwireDart.get().pulseStrength() : 0;
    }

    /** The pulse is over: the ledger puts back what was there, or the token just goes. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, pos);
        if (e != null && TripwireDart.OWNER.equals(e.owner())) {
            WorldChangeLedger.restore(level, pos);
        } else {
            level.removeBlock(pos, false);
        }
    }

    /** The anchor's neighbours see the power go, as they saw it come. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        Trap1Blocks.removedEarly(level, pos, this);
        level.updateNeighborsAt(pos.relative(state.getValue(FACING).getOpposite()), this);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
