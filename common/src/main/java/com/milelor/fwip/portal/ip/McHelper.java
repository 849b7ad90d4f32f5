package com.milelor.fwip.portal.ip;

import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Small level queries of the engine.
 */
public final class McHelper {
    private McHelper() {
    }

    /** The entities of class {@code type} whose boxes come within {@code range} of {@code center}'s box. */
    public static <T extends Entity> List<T> getEntitiesNearby(Entity center, Class<T> type, double range) {
        return center.level().getEntitiesOfClass(type, center.getBoundingBox().inflate(range), e -> e != center);
    }
}
