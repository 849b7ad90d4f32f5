/*
 * An invisible block whose outline and collision shapes both come from the SeamSkinBlockEntity at
 * its position, so that entity decides which parts of the cell are solid. If no such entity is
 * there, the cell acts as a full cube. The block never blocks or dims light, ignores its
 * neighbours, can stand anywhere, and gives no item on pick-block. Every placement creates its own
 * SeamSkinBlockEntity through newBlockEntity.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** An invisible block whose shape is cut by its {@link SeamSkinBlockEntity}. */
public final class SeamSkinBlock extends Block implements EntityBlock {
    public SeamSkinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Not drawn as a block model.
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** The cut {@link SeamSkinBlockEntity#shape()}, or a full block when there is no such block entity. */
    private static VoxelShape cut(BlockGetter level, BlockPos pos) {
        // If the block entity is missing or of another type, a full cube is used, so the cell
        // stays solid rather than open.
        return level.getBlockEntity(pos) instanceof SeamSkinBlockEntity be
                ? be.shape() : Shapes.block();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and collision shapes use the same cut, so what a player sees outlined
        // matches what they bump into.
        return cut(level, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return cut(level, pos);
    }

    /** Not an opaque full cube. */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // An empty occlusion shape means neighbouring blocks still draw the faces that touch this
        // cell.
        return Shapes.empty();
    }

    /** Lets skylight pass straight through. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    /** Does not dampen light. */
    @Override
    protected int getLightDampening(BlockState state) {
        return 0;
    }

    /** Ignores neighbour changes. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(BlockState state,
            LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction directionToNeighbour, BlockPos neighbourPos,
            net.minecraft.world.level.block.state.BlockState neighbourState, RandomSource random) {
        return state;
    }

    /** Always survives. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos,
            BlockState state, boolean includeData) {
        // Pick-block yields nothing, since there is no item for this block.
        return ItemStack.EMPTY;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a fresh entity, which holds the cut shape that cut reads.
        return new SeamSkinBlockEntity(pos, state);
    }
}
