package com.milelor.fwip.portal.sp.client;

import com.milelor.fwip.portal.ip.portal.Portal;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Whether a particle hides behind a visible portal: the camera is in front of the portal, the particle behind
 * it, and the line between them passes through the portal's shape (so the far side covers it).
 */
public final class PortalParticleClip {
    private PortalParticleClip() {
    }

    public static boolean isPositionBehindPortal(double x, double y, double z, Camera camera) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || camera == null) return false;
        Vec3 pos = new Vec3(x, y, z);
        Vec3 cam = camera.position();
        AABB zone = new AABB(cam, pos).inflate(4.0);
        for (Portal portal : level.getEntitiesOfClass(Portal.class, zone, p -> p.isVisible() && !p.isRemoved())) {
            if (portal.isMovedThroughPortal(cam, pos)) return true;
        }
        return false;
    }
}
