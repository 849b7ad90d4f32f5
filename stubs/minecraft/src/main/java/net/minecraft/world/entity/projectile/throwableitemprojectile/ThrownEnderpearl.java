// Stand-in for Minecraft's ThrownEnderpearl: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds no landing teleport, unlike Minecraft's pearl, which moves its thrower there.
 */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.item.ItemStack item) {
        super(net.minecraft.world.entity.EntityTypes.ENDER_PEARL, owner, level, item);
    }
}
