/*
 * Rib blocks whose outline depends on PART and FACING. POST is one centered column that is the
 * same for every facing. CURVE and BEAM are built once for each horizontal facing from boxes drawn
 * facing north and turned by turned(), which the lever block also uses for its own outline.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A rib segment with three parts: an upright post, a curve that sweeps up and
 * over, and a horizontal beam.
 */
public final class BellyRibBlock extends BellyTissueBlock {

	/**
	 * The lowercase names are the values stored for the part state property.
	 */
	public enum Part implements StringRepresentable {
		POST, CURVE, BEAM;

		@Override
		public String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	// The parts are authored facing north and turned toward the rib's facing, so
	// one set of boxes serves all four ways.
	private static final VoxelShape POST_SHAPE = Block.box(5, 0, 5, 11, 16, 11);

	/**
	 * Both arrays are indexed by the facing's get2DDataValue and filled in the static block below.
	 */
	private static final VoxelShape[] CURVE_SHAPES = new VoxelShape[4];
	private static final VoxelShape[] BEAM_SHAPES = new VoxelShape[4];

	static {
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// Three overlapping boxes step from the bottom center toward the north edge at the
			// top: y 0–8 at z 5–11, y 6–12 at z 3–9, and y 10–16 at z 0–6.
			VoxelShape curve = Shapes.or(
					turned(direction, 5, 0, 5, 11, 8, 11),
					turned(direction, 5, 6, 3, 11, 12, 9),
					turned(direction, 5, 10, 0, 11, 16, 6));
			CURVE_SHAPES[direction.get2DDataValue()] = curve;
			// The beam runs the full block length along the facing, in the upper band from y 10 to
			// 16.
			BEAM_SHAPES[direction.get2DDataValue()] = turned(direction, 5, 10, 0, 11, 16, 16);
		}
	}

	/**
	 * Turns a box in pixel units about the block's vertical center. Facing EAST, the box
	 * (5,10,0,11,16,6) becomes (10,10,5,16,16,11), so the edge drawn on the north side ends up on
	 * the east side.
	 */
	static VoxelShape turned(Direction facing, double minX, double minY, double minZ,
			double maxX, double maxY, double maxZ) {
		// Box given for a north facing, rotated about the block's vertical center axis.
		return switch (facing) {
			case SOUTH -> Block.box(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
			case EAST -> Block.box(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
			case WEST -> Block.box(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
			// North and any other facing keep the box as given.
			default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
		};
	}

	public BellyRibBlock(BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(FACING, Direction.NORTH).setValue(PART, Part.POST));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, PART);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The switch covers all three parts, so every state gets a shape.
		return switch (state.getValue(PART)) {
			case POST -> POST_SHAPE;
			case CURVE -> CURVE_SHAPES[state.getValue(FACING).get2DDataValue()];
			case BEAM -> BEAM_SHAPES[state.getValue(FACING).get2DDataValue()];
		};
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// A mirror becomes a rotation chosen for the current facing, so PART never changes.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
