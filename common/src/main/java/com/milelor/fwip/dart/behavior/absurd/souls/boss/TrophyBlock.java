/*
 * Defines the trophy plinth block, whose only state is a horizontal facing chosen when it is
 * placed. Its outline is one fixed box, and each placed plinth gets its own TrophyBlockEntity that
 * holds the mob data.
 */
package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The trophy plinth. Its {@link TrophyBlockEntity} holds the defeated mob; the name plate faces
 * {@link #FACING}, toward whoever placed it.
 */
public class TrophyBlock extends Block implements EntityBlock {
	/**
	 * Reuses the vanilla horizontal facing, so only north, south, east and west can be stored.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	/** The plinth: 11 pixels square, 10 high (the renderer stands the mob on its top). */
	private static final VoxelShape SHAPE = Block.box(2.5, 0, 2.5, 13.5, 10, 13.5);

	public TrophyBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// Without this, setting FACING in the constructor would fail, because the property would
		// not be part of the state.
		builder.add(FACING);
	}

	/** The plate faces the placer. */
	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// For example, a placer looking east gives EAST, so the plate faces WEST, back at them.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Used for every facing without rotating, which works because the box is square and
		// centred (2.5 to 13.5).
		return SHAPE;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Starts empty; the item's trophy component fills it in through applyImplicitComponents.
		return new TrophyBlockEntity(pos, state);
	}
}
