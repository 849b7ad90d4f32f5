/*
 * Answers portal-crossing questions about entities, but only resolveCrossingFace and mustKeep
 * actually read portal collision handlers. resolveCrossingFace picks a crossing portal from an
 * entity's own handler. mustKeep checks one collision entry against the handler of the vehicle the
 * entity rides. The class holds no state and has no instances.
 */
package com.milelor.fwip.portal.sp.passthrough;

import com.milelor.fwip.portal.ip.collision.PortalCollisionEntry;
import com.milelor.fwip.portal.ip.collision.PortalCollisionHandler;
import com.milelor.fwip.portal.ip.ducks.IEEntity;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.misc.my_util.Plane;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class SeamCrossingRule {

    private SeamCrossingRule() {}

    public static @Nullable Portal anchorOf(Entity e) {
        return null;
    }

    public static boolean isAnchoredAt(Entity e, Portal face) {
        return false;
    }

    public static void flip(Entity unitMember, Portal arrivalFace) {
    }

    public static void tickAnchor(Entity e) {
    }

    /**
     * The result is the portal of the last entry in portalCollisions iteration order, so
     * collisions with portals A then B give B. A null handler or an empty collision list gives
     * null.
     */
    public static @Nullable Portal resolveCrossingFace(Entity entity, @Nullable PortalCollisionHandler handler) {
        if (handler == null) return null;
        Portal lastWins = null;
        for (PortalCollisionEntry e : handler.portalCollisions) {
            lastWins = e.portal;
        }
        return lastWins;
    }

    public enum InPassBodyVerdict { CULL, KEEP, NOT_ENGAGED }

    public static InPassBodyVerdict inPassRealBodyVerdict(Entity entity,
                                                          @Nullable Portal collidingPortal,
                                                          Portal renderingPortal) {
        return InPassBodyVerdict.NOT_ENGAGED;
    }

    public static boolean mainPassProjectionAdmitted(Entity ent, Portal collidingPortal) {
        return true;
    }

    public static boolean inPassSamePlaneException(Portal renderingPortal, Portal collidingPortal) {
        return false;
    }

    public static List<Portal> mustBook(Entity unitRoot) {
        return Collections.emptyList();
    }

    public static boolean inPassProjectionSideAgrees(Portal collidingPortal,
                                                     @Nullable Plane imageInnerClip,
                                                     @Nullable Plane passKeptPlane) {
        return true;
    }

    public static @Nullable Plane inPassProjectionClip(Portal collidingPortal,
                                                       @Nullable Plane innerClipping) {
        return null;
    }

    public static boolean mayBook(Entity ent,
                                  @Nullable PortalCollisionHandler handler,
                                  Portal face) {
        return true;
    }

    /**
     * Answers true only when the entity rides a vehicle whose handler lists the entry's portal.
     * Portals are compared by reference, so a distinct but equal Portal object does not match.
     */
    public static boolean mustKeep(Entity ent, PortalCollisionEntry entry) {
        Entity vehicle = ent.getVehicle();
        if (vehicle == null) return false;
        PortalCollisionHandler vch = ((IEEntity) vehicle).ip_getPortalCollisionHandler();
        // A vehicle without a collision handler has nothing to match against, so the entry is not
        // kept.
        if (vch == null) return false;
        // Keep the entry if the vehicle is colliding with the same portal
        for (PortalCollisionEntry vce : vch.portalCollisions) {
            if (vce.portal == entry.portal) return true;
        }
        return false;
    }
}
