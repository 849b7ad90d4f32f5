package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A flat pad of tissue to step on, 1.5 pixels thick. */
public final class BellyLilyBlock extends BellyTissueBlock {

	public BellyLilyBlock(BlockBehaviour.Properties properties) {
		super(properties, Block.box(1, 0, 1, 15, 1.5, 15));
	}
}
