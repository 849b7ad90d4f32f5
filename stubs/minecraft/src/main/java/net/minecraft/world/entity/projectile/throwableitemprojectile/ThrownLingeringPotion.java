// Stand-in for Minecraft's ThrownLingeringPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Leaves no effect cloud on landing, unlike Minecraft's, which does.
 */
public class ThrownLingeringPotion extends AbstractThrownPotion {
    public ThrownLingeringPotion(EntityType<? extends ThrownLingeringPotion> type, Level level) {
        super(type, level);
    }

    public ThrownLingeringPotion(Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) {
        super(net.minecraft.world.entity.EntityTypes.LINGERING_POTION, level, x, y, z, item);
    }
}
