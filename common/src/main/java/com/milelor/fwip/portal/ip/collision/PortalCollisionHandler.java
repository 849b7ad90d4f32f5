package com.milelor.fwip.portal.ip.collision;

import com.milelor.fwip.portal.ip.ducks.IEEntity;
import com.milelor.fwip.portal.ip.portal.Portal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The portals an entity's box currently reaches through, kept per entity. An entry lasts while it is renewed
 * every tick.
 *
 * <p>While an entity touches a portal it may use, the blocks behind the portal's plane do not stop it: it can
 * walk (or fall) into the opening until its centre crosses the plane and the server carries it over
 * ({@link #collideThroughPortal}).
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

    /**
     * The movement of {@code entity} by {@code delta} when it moves into a portal it touches: the
     * part along the portal's normal is free (the blocks behind the plane are not in the way), the rest collides
     * as usual for the part of its box in front of the plane. Null when no such portal applies (a portal the
     * entity may not use, one it moves away from, one whose shape its centre is not over, or a slanted one).
     */
    public static @Nullable Vec3 collideThroughPortal(Entity entity, Vec3 delta) {
        if (!(entity instanceof IEEntity ie)) return null;
        PortalCollisionHandler handler = ie.ip_getPortalCollisionHandler();
        if (handler == null) return null;
        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        for (PortalCollisionEntry e : handler.portalCollisions) {
            Portal portal = e.portal;
            Vec3 n = portal.getNormal();
            double along = delta.dot(n);
            if (along >= 0 || !portal.isTeleportable() || !portal.isPointInPortalProjection(center)
                    || !portal.canTeleportEntity(entity)) continue;
            AABB front = inFront(box, portal.getOriginPos(), n);
            if (front == null) continue;
            Vec3 across = n.scale(along);
            Vec3 rest = Entity.collideBoundingBox(entity, delta.subtract(across), front, entity.level(), List.of());
            return rest.add(across);
        }
        return null;
    }

    /** The part of {@code box} in front of the plane through {@code origin} facing {@code n}, for a plane facing along an axis; else null. */
    private static @Nullable AABB inFront(AABB box, Vec3 origin, Vec3 n) {
        double e = 1.0e-6;
        double minX = box.minX, minY = box.minY, minZ = box.minZ, maxX = box.maxX, maxY = box.maxY, maxZ = box.maxZ;
        if (Math.abs(Math.abs(n.x) - 1) < e) {
            if (n.x > 0) minX = Math.max(minX, origin.x); else maxX = Math.min(maxX, origin.x);
        } else if (Math.abs(Math.abs(n.y) - 1) < e) {
            if (n.y > 0) minY = Math.max(minY, origin.y); else maxY = Math.min(maxY, origin.y);
        } else if (Math.abs(Math.abs(n.z) - 1) < e) {
            if (n.z > 0) minZ = Math.max(minZ, origin.z); else maxZ = Math.min(maxZ, origin.z);
        } else {
            return null;
        }
        // A box wholly behind the plane has nothing left in front.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) return null;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
