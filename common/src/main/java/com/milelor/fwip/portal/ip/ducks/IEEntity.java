package com.milelor.fwip.portal.ip.ducks;

import com.milelor.fwip.portal.ip.collision.PortalCollisionHandler;
import com.milelor.fwip.portal.ip.portal.Portal;

import org.jspecify.annotations.Nullable;

/**
 * What the portal engine adds to every entity (implemented by a mixin on Entity).
 */
public interface IEEntity {
    /** The entity's portal collisions, or null while it touches none. */
    @Nullable PortalCollisionHandler ip_getPortalCollisionHandler();

    /** Records a collision with {@code portal} on this tick. */
    void ip_notifyCollidingWithPortal(Portal portal);

    /** Whether the entity touched a portal within the last second. */
    boolean ip_isRecentlyCollidingWithPortal();
}
