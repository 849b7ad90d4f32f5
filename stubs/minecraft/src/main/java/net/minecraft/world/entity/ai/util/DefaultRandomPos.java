// Stand-in for Minecraft's DefaultRandomPos: only what this mod calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** A random spot within the ranges on the side away from the given position; null if the mob is on it. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 awayFrom) {
        Vec3 dir = mob.position().subtract(awayFrom);
        double len = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        if (len < 1.0E-5) {
            return null;
        }
        RandomSource r = mob.getRandom();
        double dist = horizontalRange * (0.5 + 0.5 * r.nextFloat());
        double angle = Math.atan2(dir.z, dir.x) + (r.nextFloat() - 0.5) * Math.PI / 2.0;
        double dy = (r.nextFloat() * 2.0 - 1.0) * verticalRange;
        return new Vec3(mob.getX() + Math.cos(angle) * dist, mob.getY() + dy, mob.getZ() + Math.sin(angle) * dist);
    }
}
