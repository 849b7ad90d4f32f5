// Stand-in for Minecraft's ProjectileUtil: only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The entity in the box whose hit box the segment starts in (if it can be picked from inside) or enters first, within maxDistSqr of from. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hitEntity = null;
        Vec3 hitAt = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = eb.clip(from, to);
            if (eb.contains(from)) {
                if (best >= 0.0 && e.canBePickedFromInside()) {
                    hitEntity = e;
                    hitAt = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best || best == 0.0 && hitEntity == null) {
                    hitEntity = e;
                    hitAt = clip.get();
                    best = d;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitAt);
    }

    /** The entity in the box whose hit box (grown by inflate) the segment enters first; one it starts in is not entered. */
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(inflate).clip(from, to);
            if (clip.isPresent() && clip.get().distanceToSqr(from) > 1.0E-14) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    result = new EntityHitResult(e, clip.get());
                }
            }
        }
        return result;
    }
}
