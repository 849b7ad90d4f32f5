package com.milelor.fwip.portal.ip.collision;

import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.ArrayList;
import java.util.List;

/**
 * The portals an entity's box currently reaches through, kept per entity. An entry lasts while it is renewed
 * every tick.
 */
public final class PortalCollisionHandler {
    public final List<PortalCollisionEntry> portalCollisions = new ArrayList<>();

    /** Records that the entity touches {@code portal} at game tick {@code time}. */
    public void notifyCollidingWithPortal(Portal portal, long time) {
        for (PortalCollisionEntry e : portalCollisions) {
            if (e.portal == portal) {
                e.activeTime = time;
                return;
            }
        }
        portalCollisions.add(new PortalCollisionEntry(portal, time));
    }

    /** Drops the entries not renewed on the previous tick, or whose portal is gone. */
    public void update(long time) {
        portalCollisions.removeIf(e -> e.portal.isRemoved() || e.activeTime < time - 1);
    }

    public boolean hasCollision() {
        return !portalCollisions.isEmpty();
    }
}
