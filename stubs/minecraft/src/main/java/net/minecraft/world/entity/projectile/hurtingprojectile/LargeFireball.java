// Stand-in for Minecraft's LargeFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Hits cause no explosion here; Minecraft's fireball explodes with explosionPower on impact.
 */
public class LargeFireball extends AbstractHurtingProjectile {
    public int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 direction, int explosionPower) {
        super(net.minecraft.world.entity.EntityTypes.FIREBALL, owner, direction, level);
        this.explosionPower = explosionPower;
    }
}
