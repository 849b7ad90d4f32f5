package com.milelor.fwip.portal.ip.collision;

import com.milelor.fwip.portal.ip.portal.Portal;

/**
 * One portal an entity is colliding with, and the last game tick the collision was seen.
 */
public final class PortalCollisionEntry {
    public final Portal portal;
    public long activeTime;

    public PortalCollisionEntry(Portal portal, long activeTime) {
        this.portal = portal;
        this.activeTime = activeTime;
    }
}
