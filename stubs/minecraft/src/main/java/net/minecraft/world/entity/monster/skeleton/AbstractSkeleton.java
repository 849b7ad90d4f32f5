// Stand-in for Minecraft's AbstractSkeleton: only what this mod calls.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class AbstractSkeleton extends Monster implements RangedAttackMob {
    public AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    /** Shoots an arrow at the target from eye height. */
    @Override
    public void performRangedAttack(net.minecraft.world.entity.LivingEntity target, float power) {
        net.minecraft.world.entity.projectile.arrow.Arrow arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(
            net.minecraft.world.entity.EntityTypes.ARROW, level());
        arrow.setPos(getX(), getEyeY() - 0.1, getZ());
        arrow.setOwner(this);
        double dx = target.getX() - getX();
        double dy = target.getY() + target.getBbHeight() * 0.3333 - arrow.getY();
        double dz = target.getZ() - getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        // The spread is fixed at 6 here; Minecraft uses 14 less 4 per difficulty level, which
        // gives 6 only on normal.
        arrow.shoot(dx, dy + h * 0.2, dz, 1.6F, 6.0F);
        level().addFreshEntity(arrow);
    }
}
