/*
 * Defines a throat wall block that stores only a horizontal facing and gives each placed copy its
 * own BellyViewBlockEntity of the throat type. The block's own model is never drawn, so whatever
 * shows there comes from that block entity's rendering. Rotate and mirror keep the facing right
 * when the block is turned or flipped.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * One block of the throat wall, facing into the room. Each carries a view that shows its share
 * of the picture seen through the host's eyes.
 */
public final class BellyThroatBlock extends Block implements EntityBlock {

	/**
	 * Only the four horizontal directions are allowed, so a view never faces up or down.
	 */
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	public BellyThroatBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// NORTH stays the facing until placement or a transform sets another.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new BellyViewBlockEntity(BellyContent.THROAT_ENTITY.get(), pos, state);
	}

	/** The view renderer draws the throat, with or without a picture. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Rotation turns the facing about the vertical axis; for example, a clockwise quarter turn
		// changes NORTH to EAST.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// The mirror becomes the rotation it implies for the current facing, which is applied
		// through rotate above: a half turn when the mirror flips that facing, otherwise none.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
