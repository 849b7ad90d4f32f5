package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.registry.FwipDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A shallow pool of stomach acid. Living things standing in it take {@code acidDamage} every
 * {@code acidInterval} ticks; items and other entities are left alone.
 */
public final class BellyAcidBlock extends Block {

	/** The pool's surface sits 14 pixels up. */
	private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 14, 16);

	public BellyAcidBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	@Override
	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
			InsideBlockEffectApplier effectApplier, boolean intersects) {
		if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity living)
				|| !living.isAlive() || living.isSpectator()) {
			return;
		}
		DungeonBellyDart dart = DungeonBellyDart.get();
		// Paced by the world clock, so two acid blocks under one creature still burn once.
		if (server.getGameTime() % Math.max(1, dart.acidInterval()) != 0) {
			return;
		}
		if (living.hurtServer(server, FwipDamageTypes.source(server, BellyContent.ACID_DAMAGE),
				(float) dart.acidDamage())) {
			server.sendParticles(BellyContent.ACID_BUBBLE.get(), living.getX(), pos.getY() + 0.9, living.getZ(),
					4, living.getBbWidth() * 0.4, 0.05, living.getBbWidth() * 0.4, 0.01);
			server.playSound(null, living.getX(), pos.getY() + 0.9, living.getZ(), BellySounds.ACID_SIZZLE.get(),
					SoundSource.BLOCKS, 0.6F, 0.9F + server.getRandom().nextFloat() * 0.2F);
			server.playSound(null, living.getX(), pos.getY() + 0.9, living.getZ(), BellySounds.ACID_BUBBLE.get(),
					SoundSource.BLOCKS, 0.4F, 0.8F + server.getRandom().nextFloat() * 0.4F);
		}
	}
}
