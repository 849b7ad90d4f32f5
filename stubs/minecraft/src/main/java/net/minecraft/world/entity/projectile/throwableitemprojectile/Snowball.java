// Stand-in for Minecraft's Snowball: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds no hit behaviour, unlike Minecraft's snowball, which hurts blazes, then vanishes.
 */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack item) {
        super(net.minecraft.world.entity.EntityTypes.SNOWBALL, owner, level, item);
    }
}
