// Stand-in for Minecraft's SmallFireball: only what this mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Sets nothing on fire here, unlike Minecraft's small fireball.
 */
public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.phys.Vec3 direction) {
        super(net.minecraft.world.entity.EntityTypes.SMALL_FIREBALL, owner, direction, level);
    }
}
