// Stand-in for Minecraft's ProjectileDeflection: only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, deflector, random) -> {
    };
    /**
     * This turns exactly 180 degrees at full speed; Minecraft halves the speed and turns 170 to
     * 190 degrees at random.
     */
    ProjectileDeflection REVERSE = (projectile, deflector, random) -> {
        projectile.setDeltaMovement(projectile.getDeltaMovement().scale(-1.0));
        projectile.setYRot(projectile.getYRot() + 180.0F);
        projectile.yRotO += 180.0F;
    };

    void deflect(Projectile projectile, Entity deflector, RandomSource random);
}
