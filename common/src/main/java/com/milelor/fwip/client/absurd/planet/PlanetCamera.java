package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetWalker;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Camera helpers for planets: {@link #up} is an entity's gravity up direction, {@link #eye} its
 * head position along that direction, {@link #zoom} the third-person distance clipped against the
 * planet, {@link #sizeOf} the shrink factor, {@link #near} the near clip plane scaled with it, and
 * {@link #underPlanetWater} whether the camera is inside planet water.
 */
public final class PlanetCamera {

    private PlanetCamera() {
    }

    /**
     * Shared scratch objects. Results are copied into a new Vec3 before returning, so callers
     * never hold them.
     */
    private static final Quaternionf Q = new Quaternionf();
    private static final Vector3f V = new Vector3f();

    /** Body-up: local +Y through the controller's frame for the own player, the remote up for other
        entities; null when no planet gravity applies. */
    public static @Nullable Vec3 up(Entity subject, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (subject == mc.player) {
            // For the own player, planet up exists only while the controller is active.
            if (!PlanetController.active()) {
                return null;
            }
            Vector3f u = PlanetController.frame(partialTick, Q).transform(V.set(0, 1, 0));
            return new Vec3(u.x, u.y, u.z);
        }
        return PlanetRemote.upOf(subject);
    }

    /** Interpolated head position along {@link #up}; null when there is no planet up. */
    public static @Nullable Vec3 eye(Entity subject, float partialTick, float eyeHeight) {
        Vec3 up = up(subject, partialTick);
        if (up == null) {
            return null;
        }
        double fx = Mth.lerp(partialTick, subject.xo, subject.getX());
        double fy = Mth.lerp(partialTick, subject.yo, subject.getY());
        double fz = Mth.lerp(partialTick, subject.zo, subject.getZ());
        // Eye height runs along planet up, not world Y. With up (0,-1,0) and eyeHeight 1.62, the
        // eye is 1.62 below the feet.
        return new Vec3(fx + up.x * eyeHeight, fy + up.y * eyeHeight, fz + up.z * eyeHeight);
    }

    /** Third-person zoom: traces backwards from the camera and stops the zoom short of the first
        planet hit, by a margin scaled with the player's size. */
    public static float zoom(Camera camera, float zoom) {
        PersonalPlanet p = PlanetController.planet();
        Minecraft mc = Minecraft.getInstance();
        // Clipping applies only when the own player is the camera entity on a planet; any other
        // case keeps the vanilla zoom.
        if (p == null || zoom <= 0 || mc.getCameraEntity() != mc.player || mc.player == null) {
            return zoom;
        }
        Vec3 from = camera.position();
        Vector3fc f = camera.forwardVector();
        Vec3 to = new Vec3(from.x - f.x() * zoom, from.y - f.y() * zoom, from.z - f.z() * zoom);
        Optional<Vec3> hit = p.clip(from, to, false);
        if (hit.isEmpty()) {
            return zoom;
        }
        // The margin shrinks with the player, e.g. size 0.25 gives 0.025. The result stays within
        // [0, zoom].
        double margin = 0.1 * sizeOf(mc.player);
        return (float) Math.max(0, Math.min(zoom, hit.get().distanceTo(from) - margin));
    }

    /** The current shrink factor; 1 for non-living entities and null. */
    public static float sizeOf(@Nullable Entity subject) {
        return subject instanceof LivingEntity l ? (float) PlanetGravity.shrinkOf(l) : 1;
    }

    /** Near clip plane: unchanged at full size, scaled down with the shrink factor below it. */
    public static float near(@Nullable Entity subject, float zNear) {
        float s = sizeOf(subject);
        // A floor of 1e-5 keeps the near plane above zero even at shrink 0. For example, zNear
        // 0.05 at size 0.1 gives 0.005.
        return s >= 1 ? zNear : Math.max(1e-5f, zNear * s);
    }

    /** True while the camera position is in planet water; false without a planet or with an empty grid. */
    public static boolean underPlanetWater(Camera camera) {
        PersonalPlanet p = PlanetController.planet();
        // With an empty grid there is no water to test, so the check ends early.
        if (p == null || p.grid().isEmpty()) {
            return false;
        }
        Vec3 c = camera.position();
        return PlanetWalker.waterAt(p, c.x, c.y, c.z);
    }
}
