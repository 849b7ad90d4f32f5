/*
 * Empty marker interface whose type parameter must be a BlockEntity subclass.
 */
package com.milelor.fwip.portal.ip.redstone;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface CrossPortalRedstoneMediumBlockEntity<Self extends BlockEntity> {
}
