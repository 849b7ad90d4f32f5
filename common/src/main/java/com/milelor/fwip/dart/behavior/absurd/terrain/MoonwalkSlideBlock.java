package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The invisible block a moonwalk slide occupies. Its {@link MoonwalkSlideBlockEntity}
 * holds the block being moved; this block takes its shapes from that carried block
 * and ticks the block entity on both sides.
 */
public final class MoonwalkSlideBlock extends BaseEntityBlock {
	public static final MapCodec<MoonwalkSlideBlock> CODEC = simpleCodec(MoonwalkSlideBlock::new);

	public MoonwalkSlideBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	/** Nothing to draw as a block model. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	/** The carried block's shape or collision shape; a full cube when nothing is
	 *  carried or when the carried block is itself a slide block. */
	private static VoxelShape carried(BlockGetter level, BlockPos pos, boolean collision) {
		// With no slide block entity or nothing carried, the shape is a full cube.
		if (!(level.getBlockEntity(pos) instanceof MoonwalkSlideBlockEntity be) || be.moved.isAir()) {
			return Shapes.block();
		}
		// A carried slide block would ask this same position for its shape, which would recurse
		// without end.
		if (be.moved.getBlock() instanceof MoonwalkSlideBlock) {
			return Shapes.block();
		}
		// The carried block's shape is taken at this position in this level.
		return collision ? be.moved.getCollisionShape(level, pos) : be.moved.getShape(level, pos);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return carried(level, pos, false);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return carried(level, pos, true);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new MoonwalkSlideBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Only the slide block entity type gets a ticker.
		if (type != MoonwalkDart.SLIDE_ENTITY.get()) return null;
		// The casts rely on the type check above. Client and server tick through separate methods.
		return level.isClientSide()
				? (tickLevel, tickPos, tickState, tickEntity) ->
						MoonwalkSlideBlockEntity.clientTick(tickLevel, tickPos, tickState, (MoonwalkSlideBlockEntity) tickEntity)
				: (tickLevel, tickPos, tickState, tickEntity) ->
						MoonwalkSlideBlockEntity.serverTick(tickLevel, tickPos, tickState, (MoonwalkSlideBlockEntity) tickEntity);
	}
}
