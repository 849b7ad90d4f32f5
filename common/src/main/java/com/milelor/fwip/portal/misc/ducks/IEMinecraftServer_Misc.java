/*
 * Declares one accessor that returns a LevelStorageSource.LevelStorageAccess for implementers to
 * supply.
 */
package com.milelor.fwip.portal.misc.ducks;

import net.minecraft.world.level.storage.LevelStorageSource;

public interface IEMinecraftServer_Misc {
    LevelStorageSource.LevelStorageAccess ip_getStorageSource();
}
