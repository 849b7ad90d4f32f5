/*
 * A block with a fixed outline shape chosen at construction, or a full cube when no shape is
 * given.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Belly tissue block with an optional custom shape; a full block without one.
 */
public class BellyTissueBlock extends Block {

    /**
     * Null stands for a full cube.
     */
    private final @Nullable VoxelShape shape;

    public BellyTissueBlock(BlockBehaviour.Properties properties) {
        this(properties, null);
    }

    public BellyTissueBlock(BlockBehaviour.Properties properties, @Nullable VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // Ignores state, position and context, so every state of this block has one shape.
        return this.shape != null ? this.shape : Shapes.block();
    }
}
