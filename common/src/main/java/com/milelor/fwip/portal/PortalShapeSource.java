package com.milelor.fwip.portal;

import org.jspecify.annotations.Nullable;

/**
 * Optional per-frame shape provider for a portal.
 */
public interface PortalShapeSource {
    /**
     * The result may be null. partialTick is the frame's fraction between ticks.
     */
    @Nullable PortalShape liveShape(int localId, float partialTick);
}
