/*
 * A wall-mounted lever block for the dungeon that resets itself after a delay. Using it on the
 * server while it is unpulled sets PULLED, schedules a tick after the configured lever delay,
 * plays a click and a gurgle, and reports the lever's ACTION to BellyDungeons. The scheduled tick
 * clears PULLED, plays a reset sound and tells BellyDungeons the block changed. The outline is
 * built once for each horizontal facing from two boxes drawn facing north and turned by
 * BellyRibBlock.turned.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A lever in a belly dungeon. Pulling it reports its {@code action} to the dungeon
 * and it resets on its own after a configured number of ticks.
 */
public final class BellyLeverBlock extends BellyTissueBlock {

	/**
	 * Each value serializes as its lowercase name, so FREEZE is stored as "freeze".
	 */
	public enum Action implements StringRepresentable {
		LEFT, RIGHT, HEAD, FREEZE;

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Scans all values for an exact lowercase match, so "LEFT" or an unknown name throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static Action byName(String name) {
			for (Action action : values()) {
				if (action.getSerializedName().equals(name)) {
					return action;
				}
			}
			throw new IllegalArgumentException("unknown lever action " + name);
		}
	}

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<Action> ACTION = EnumProperty.create("action", Action.class);
	public static final BooleanProperty PULLED = BooleanProperty.create("pulled");

	/**
	 * Indexed by the facing's get2DDataValue; the static block fills all four slots before
	 * getShape can read them.
	 */
	private static final VoxelShape[] SHAPES = new VoxelShape[4];

	static {
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// The backing plate and the handle are both drawn facing north, then turned to each
			// facing.
			VoxelShape wood = BellyRibBlock.turned(direction, 3, 2, 14, 13, 14, 16);
			VoxelShape lever = BellyRibBlock.turned(direction, 6.5, 2.5, 7, 9.5, 11, 14);
			SHAPES[direction.get2DDataValue()] = Shapes.or(wood, lever);
		}
	}

	public BellyLeverBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(FACING, Direction.NORTH).setValue(ACTION, Action.LEFT).setValue(PULLED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, ACTION, PULLED);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.getValue(FACING).get2DDataValue()];
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// A pulled lever returns success without scheduling another tick or notifying the dungeon
		// again, so repeated clicks neither extend the reset delay nor repeat the action.
		if (state.getValue(PULLED)) {
			return InteractionResult.SUCCESS;
		}
		// On the client nothing changes, but SUCCESS is still returned below.
		if (level instanceof ServerLevel server) {
			level.setBlock(pos, state.setValue(PULLED, true), Block.UPDATE_ALL);
			// The delay is clamped to at least one tick, so a configured value of 0 or less resets
			// on the next tick.
			level.scheduleTick(pos, this, Math.max(1, DungeonBellyDart.get().leverTicks()));
			// The pitch falls between 0.9 and 1.1.
			float pitch = 0.9F + server.getRandom().nextFloat() * 0.2F;
			server.playSound(null, pos, BellySounds.LEVER_CLICK.get(), SoundSource.BLOCKS, 0.8F, pitch);
			server.playSound(null, pos, BellySounds.GURGLE.get(), SoundSource.BLOCKS, 0.9F,
					0.8F + server.getRandom().nextFloat() * 0.3F);
			// The block already reads PULLED when the dungeon receives the action.
			BellyDungeons.leverPulled(server, pos, state.getValue(ACTION), player);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// If the lever is not pulled when the tick runs, nothing is changed or announced.
		if (!state.getValue(PULLED)) {
			return;
		}
		level.setBlock(pos, state.setValue(PULLED, false), Block.UPDATE_ALL);
		level.playSound(null, pos, BellySounds.LEVER_RESET.get(), SoundSource.BLOCKS, 0.6F, 1.1F);
		BellyDungeons.dungeonBlockChanged(level, pos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror becomes a rotation chosen for the current facing, so mirroring changes only
		// FACING.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
