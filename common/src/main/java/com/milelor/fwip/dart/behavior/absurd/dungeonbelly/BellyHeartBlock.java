package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The dungeon's heart. Hits reach it through its {@link BellyHeartHitbox}; its
 * {@link BellyHeartBlockEntity} keeps the pulse and the flush of a strike on the client.
 */
public final class BellyHeartBlock extends BellyTissueBlock implements EntityBlock {

	public BellyHeartBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new BellyHeartBlockEntity(pos, state);
	}

	/** Only the client keeps a clock; the server side has nothing to tick. */
	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		if (type != BellyContent.HEART_ENTITY.get() || !level.isClientSide()) return null;
		return (tickLevel, tickPos, tickState, tickEntity) ->
				BellyHeartBlockEntity.clientTick(tickLevel, tickPos, tickState, (BellyHeartBlockEntity) tickEntity);
	}

	/** The heart renderer draws the beating heart. */
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	/** Passes a strike on to the block entity, which starts the flush from it. */
	@Override
	protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int eventId, int eventParam) {
		BlockEntity be = level.getBlockEntity(pos);
		return be != null && be.triggerEvent(eventId, eventParam);
	}
}
