/*
 * Maps a block state to the direction of the neighbour that holds it up, or to null when it needs
 * none. supportOf tests the state against a fixed sequence of block-class checks and returns at
 * the first match, so where classes overlap the earlier check decides. Attached blocks take the
 * direction from a facing, attach-face, hanging or face property. Listed floor blocks and any
 * other block without a collision shape get DOWN, and blocks with a collision shape that match
 * nothing get null.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BaseCoralWallFanBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.CaveVinesPlantBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.FrogspawnBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SmallDripleafBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.WeepingVinesBlock;
import net.minecraft.world.level.block.WeepingVinesPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/**
 * Which way a block is supported: the direction of the block it rests on, hangs from or is
 * attached to, or {@code null} for air, liquids and solid blocks that need no support.
 */
public final class PlanetSupport {
	private PlanetSupport() {}

	public static @Nullable Direction supportOf(BlockState state) {
		// The check is on the block class, so a waterlogged plant is not a LiquidBlock and still
		// goes through the checks below.
		if (state.isAir() || state.getBlock() instanceof LiquidBlock) return null;
		Block block = state.getBlock();
		// Face-attached blocks cling to the face given by their attach face.
		if (state.hasProperty(BlockStateProperties.ATTACH_FACE)
				&& block instanceof FaceAttachedHorizontalDirectionalBlock) {
			AttachFace face = state.getValue(BlockStateProperties.ATTACH_FACE);
			// The switch covers all three AttachFace values, so it needs no default.
			Direction of = switch (face) {
				case FLOOR -> Direction.DOWN;
				case CEILING -> Direction.UP;
				// Facing points away from the wall, so the opposite is the wall side: a lever on a
				// wall facing NORTH is held by the block to the SOUTH.
				case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
			};
			return of;
		}
		// These blocks face away from the block they are mounted on. If a state lacks
		// HORIZONTAL_FACING, it skips this check and falls through to the later ones.
		if ((block instanceof WallTorchBlock
				|| block instanceof LadderBlock
				|| block instanceof WallSignBlock
				|| block instanceof WallBannerBlock
				|| block instanceof TripWireHookBlock
				|| block instanceof BaseCoralWallFanBlock)
				&& state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
		}
		// A wall hanging sign hangs from a block beside it, across its facing.
		if (block instanceof WallHangingSignBlock && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			// A facing of NORTH gives EAST, and SOUTH gives WEST.
			return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise();
		}
		if (block instanceof CocoaBlock && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			// Cocoa's facing already points at the block it grows on, so unlike the wall blocks
			// above it is not reversed.
			return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		}
		if (block instanceof AmethystClusterBlock && state.hasProperty(BlockStateProperties.FACING)) {
			// The cluster's facing points outward from its surface: FACING UP returns DOWN, so the
			// cluster rests on the floor.
			return state.getValue(BlockStateProperties.FACING).getOpposite();
		}
		if (block instanceof SpeleothemBlock && state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)) {
			// VERTICAL_DIRECTION DOWN returns UP (held from above), and UP returns DOWN.
			return state.getValue(BlockStateProperties.VERTICAL_DIRECTION).getOpposite();
		}
		if (block instanceof LanternBlock && state.hasProperty(BlockStateProperties.HANGING)) {
			// A lantern whose state has no HANGING property skips this check and is caught by the
			// floor list below.
			return state.getValue(BlockStateProperties.HANGING) ? Direction.UP : Direction.DOWN;
		}
		// Hanging signs and hanging plants hang from a ceiling.
		if (block instanceof CeilingHangingSignBlock
				|| block instanceof SporeBlossomBlock
				|| block instanceof HangingRootsBlock
				|| block instanceof CaveVinesBlock
				|| block instanceof CaveVinesPlantBlock) {
			// Cave vines also extend GrowingPlantBlock, so they must be matched here, before the
			// next check would give them DOWN.
			return Direction.UP;
		}
		if (block instanceof GrowingPlantBlock) {
			// weeping vines hang from a ceiling; other growing plants stand on the floor
			return block instanceof WeepingVinesBlock || block instanceof WeepingVinesPlantBlock
					? Direction.UP : Direction.DOWN;
		}
		// Vines and multiface blocks cling to the first face that is set, in enum order.
		if (block instanceof VineBlock || block instanceof MultifaceBlock) {
			// Direction.values() runs DOWN, UP, NORTH, SOUTH, WEST, EAST. A vine with both NORTH
			// and UP set therefore returns UP.
			for (Direction d : Direction.values()) {
				BooleanProperty p = block instanceof VineBlock
						? VineBlock.getPropertyForFace(d) : MultifaceBlock.getFaceProperty(d);
				// The null check skips faces for which the block defines no property, and
				// hasProperty guards states that lack the property.
				if (p != null && state.hasProperty(p) && state.getValue(p)) return d;
			}
			// A vine or multiface block with no face set falls back to resting on the floor.
			return Direction.DOWN;
		}
		// Blocks that stand on the floor.
		if (block instanceof VegetationBlock
				|| block instanceof BaseTorchBlock
				|| block instanceof CarpetBlock
				|| block instanceof BaseRailBlock
				|| block instanceof SnowLayerBlock
				|| block instanceof BasePressurePlateBlock
				|| block instanceof RedstoneWireBlock
				|| block instanceof DiodeBlock
				|| block instanceof StandingSignBlock
				|| block instanceof BannerBlock
				|| block instanceof DoorBlock
				|| block instanceof CandleBlock
				|| block instanceof CandleCakeBlock
				|| block instanceof CakeBlock
				|| block instanceof SeaPickleBlock
				|| block instanceof SugarCaneBlock
				|| block instanceof CactusBlock
				|| block instanceof TurtleEggBlock
				|| block instanceof FrogspawnBlock
				|| block instanceof SmallDripleafBlock
				|| block instanceof BigDripleafBlock
				|| block instanceof BigDripleafStemBlock
				|| block instanceof ScaffoldingBlock
				|| block instanceof TripWireBlock
				|| block instanceof FlowerPotBlock
				|| block instanceof LanternBlock) {
			// Only lanterns without a HANGING property get here, because those with one returned
			// above.
			return Direction.DOWN;
		}
		// Anything else without a collision shape rests on the floor; solid blocks need no support.
		if (state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) return Direction.DOWN;
		// The state has a collision shape and matched no check above, so it needs no support.
		return null;
	}
}
