/*
 * A wall block that carries only a horizontal facing, which marks the side mites come out of.
 * Rotation turns that facing and mirroring is expressed as a rotation, so the spawn side follows
 * the block when structures are transformed.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A pore in the dungeon wall. Mites come out of it, one block in front of the face it
 * {@link #FACING faces}.
 */
public final class BellyPoreBlock extends BellyTissueBlock {

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	public BellyPoreBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default is north-facing; placement or generation sets the real side.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// For example, CLOCKWISE_90 turns NORTH to EAST.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// The mirror's rotation for the current facing is applied, so the facing flips only when
		// it lies across the mirror axis.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
