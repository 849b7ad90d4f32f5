/*
 * Exposes the private level directory held by a level storage access object through a getter that
 * Mixin generates.
 */
package com.milelor.fwip.mixin.portal.misc;

import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelStorageSource.LevelStorageAccess.class)
public interface IELevelStorageAccess_Misc {
    @Accessor("levelDirectory")
    LevelStorageSource.LevelDirectory fwip$getLevelPath();
}
