package com.milelor.fwip.portal.ip.portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A portal that leads back into its own dimension, reflected. Only told apart from other portals here.
 */
public class Mirror extends Portal {
    public Mirror(EntityType<?> type, Level level) {
        super(type, level);
    }
}
