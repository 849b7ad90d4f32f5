/*
 * A two-block-tall exit block with horizontal facing and a lower/upper half. Only the lower half
 * gets a view block entity, and both halves draw nothing themselves. On the server, contact with
 * either half reports the lower block's position and state to BellyDungeons.exitTouched. Rotation
 * and mirroring change only the facing.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * A two-block-tall way out of a belly dungeon, facing into the room. Walking into either half
 * spits the walker out at the host's mouth; the lower half carries the view that shows the
 * outside.
 */
public final class BellyExitBlock extends Block implements EntityBlock {

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * Tells the two stacked blocks apart, so that touches and the block entity can be tied to the
	 * lower one.
	 */
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

	public BellyExitBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Placement code is expected to set both properties; the default is a north-facing lower
		// half.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, HALF);
	}

	/** Only the lower half holds the view; the picture spans both blocks. */
	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// The upper half gets no block entity, so the single view belongs to the lower position.
		return state.getValue(HALF) == DoubleBlockHalf.LOWER
				? new BellyViewBlockEntity(BellyContent.EXIT_ENTITY.get(), pos, state) : null;
	}

	/** The view renderer draws the exit. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
			InsideBlockEffectApplier effectApplier, boolean intersects) {
		// Client-side contact does nothing; only the server handles the exit.
		if (level instanceof ServerLevel server) {
			// This assumes the upper half sits directly above its lower half.
			BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
			// The lower block's state is read fresh, so the handler always receives the lower
			// half's facing and half.
			BellyDungeons.exitTouched(server, lower, server.getBlockState(lower), entity);
		}
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring is done as the rotation that maps the current facing to its mirrored
		// direction.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
