/*
 * A roller block whose state holds only a horizontal axle axis. Its collision and outline shape
 * are taken from the block entity at each query, because the teeth move. A ticker drives the block
 * entity on both client and server, the block itself renders nothing, and a quarter rotation swaps
 * the axis.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A toothed roller turning about its horizontal {@link #AXIS}. Its shape follows the teeth,
 * which its {@link BellyRollerBlockEntity} turns on both sides.
 */
public final class BellyRollerBlock extends Block implements EntityBlock {

	/**
	 * Limited to X and Z, so a vertical axle cannot be stored.
	 */
	public static final EnumProperty<Direction.Axis> AXIS =
			EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

	public BellyRollerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default is an X axle; placement sets the real one.
		this.registerDefaultState(this.stateDefinition.any().setValue(AXIS, Direction.Axis.X));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AXIS);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The shape is recomputed from the block entity at every query rather than cached, since
		// it depends on how far the teeth have turned.
		return BellyRollerBlockEntity.shapeAt(state, level, pos);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new BellyRollerBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// One tick method serves both sides; it tells them apart itself.
		if (type != BellyContent.ROLLER_ENTITY.get()) return null;
		// The cast holds because the type was matched just above.
		return (tickLevel, tickPos, tickState, tickEntity) ->
				BellyRollerBlockEntity.tick(tickLevel, tickPos, tickState, (BellyRollerBlockEntity) tickEntity);
	}

	/** The roller renderer draws the turning drum. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// Returning INVISIBLE leaves all drawing to the block entity renderer.
		return RenderShape.INVISIBLE;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// A quarter turn swaps the axle between X and Z.
		return switch (rotation) {
			case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> state.setValue(AXIS,
					state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
			// A half turn or no turn keeps the axle, since an axis has no direction to flip.
			default -> state;
		};
	}
}
