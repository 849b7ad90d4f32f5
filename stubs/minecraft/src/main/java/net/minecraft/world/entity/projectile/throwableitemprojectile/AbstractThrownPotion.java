// Stand-in for Minecraft's AbstractThrownPotion: only what this mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractThrownPotion extends ThrowableItemProjectile {
    public AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level) {
        super(type, level);
    }

    protected AbstractThrownPotion(EntityType<? extends AbstractThrownPotion> type, Level level, double x, double y, double z,
                                   net.minecraft.world.item.ItemStack item) {
        super(type, x, y, z, level, item);
    }

    @Override
    protected void onHit(net.minecraft.world.phys.HitResult result) {
        super.onHit(result);
        // This only discards the potion on the server; Minecraft's potion applies its effects
        // first.
        if (!level().isClientSide()) {
            discard();
        }
    }
}
