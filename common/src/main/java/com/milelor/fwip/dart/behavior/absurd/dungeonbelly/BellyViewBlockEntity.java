/*
 * Holds no data of its own; the constructor takes any block entity type and casts it unchecked to
 * its own type for the base class.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that stores no data.
 */
public final class BellyViewBlockEntity extends BlockEntity {

    public BellyViewBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super((BlockEntityType<BellyViewBlockEntity>) type, pos, state);
    }
}
