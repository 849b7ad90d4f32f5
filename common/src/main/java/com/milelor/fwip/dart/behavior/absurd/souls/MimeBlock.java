/*
 * Defines a block that collides as a full cube or as a half-height seat with a backrest, yet draws
 * nothing and lets light through. Its state holds a shape and a horizontal facing; outline and
 * collision both come from shapeOf, while the visual shape stays empty. Removing it forgets the
 * world-change ledger entry when the mime dart owns that position.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.world.WorldChangeLedger;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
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

import org.jspecify.annotations.Nullable;

/**
 * An invisible solid block, either a full cube or a chair.
 */
public class MimeBlock extends Block {
    /** Collision form of the block: a full cube or a chair. */
    public enum Shape implements StringRepresentable {
        /**
         * These serialized names are the values written for the shape property in block states.
         */
        FULL("full"), CHAIR("chair");

        private final String name;

        Shape(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * Registered under the state property name "shape".
     */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);
    /** Horizontal facing — the side of the chair's backrest. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Block.box works in sixteenths, so a height of 0 to 8 is the lower half of the cell.
     */
    private static final VoxelShape SEAT = Block.box(0, 0, 0, 16, 8, 16);
    /**
     * FACING only takes horizontal values, so every lookup lands on one of the four entries filled
     * below.
     */
    private static final Map<Direction, VoxelShape> CHAIRS = new EnumMap<>(Direction.class);

    static {
        // Seat at half height + a backrest slab on the facing side.
        CHAIRS.put(Direction.NORTH, Shapes.or(SEAT, Block.box(0, 8, 0, 16, 24, 2)));
        // Example: the south backrest spans z 14 to 16, two sixteenths thick, and rises from 8 to
        // 24, half a block above the cell's top.
        CHAIRS.put(Direction.SOUTH, Shapes.or(SEAT, Block.box(0, 8, 14, 16, 24, 16)));
        CHAIRS.put(Direction.WEST, Shapes.or(SEAT, Block.box(0, 8, 0, 2, 24, 16)));
        CHAIRS.put(Direction.EAST, Shapes.or(SEAT, Block.box(14, 8, 0, 16, 24, 16)));
    }

    public MimeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A plain defaultBlockState is therefore a full cube facing north.
        registerDefaultState(this.stateDefinition.any().setValue(SHAPE, Shape.FULL).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here before the constructor can set them on the default
        // state.
        builder.add(SHAPE, FACING);
    }

    /** A manual placement faces opposite the placer's horizontal direction. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // SHAPE stays FULL from the default; a placer looking east gets FACING west, which only
        // matters once the state becomes a chair.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The chair state with its backrest on [back]; a non-horizontal direction falls back to north. */
    public BlockState chair(Direction back) {
        // Example: chair(Direction.UP) yields a chair with its backrest to the north.
        return defaultBlockState()
                .setValue(SHAPE, Shape.CHAIR)
                .setValue(FACING, back.getAxis().isHorizontal() ? back : Direction.NORTH);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    private static VoxelShape shapeOf(BlockState state) {
        // Cube states ignore FACING and always use the full block.
        return state.getValue(SHAPE) == Shape.CHAIR ? CHAIRS.get(state.getValue(FACING)) : Shapes.block();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeOf(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision matches the outline, so entities rest on the seat at half height.
        return shapeOf(state);
    }

    /** The visual shape is empty, so the block stays fully see-through. */
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes straight down through the block.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A brightness of 1.0 keeps the block from darkening the shading of faces around it.
        return 1.0F;
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighborState, Direction direction) {
        // Faces touching another mime block are skipped.
        return neighborState.is(this) || super.skipRendering(state, neighborState, direction);
    }

    /** On any removal, forgets the world-change ledger entry when the mime dart owns this position. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        WorldChangeLedger.Entry entry = WorldChangeLedger.entry(level, pos);
        // Only entries whose owner is exactly "fwip:mime_dart" are forgotten; this runs before the
        // parent's neighbour handling.
        if (entry != null && entry.owner().equals("fwip:mime_dart")) WorldChangeLedger.forget(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }
}
