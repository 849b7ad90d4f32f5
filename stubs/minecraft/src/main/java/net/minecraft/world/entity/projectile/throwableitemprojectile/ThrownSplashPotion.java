// Stand-in for Minecraft's ThrownSplashPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Splashes no effects on landing, unlike Minecraft's, which affects nearby mobs.
 */
public class ThrownSplashPotion extends AbstractThrownPotion {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) {
        super(type, level);
    }

    public ThrownSplashPotion(Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) {
        super(net.minecraft.world.entity.EntityTypes.SPLASH_POTION, level, x, y, z, item);
    }
}
