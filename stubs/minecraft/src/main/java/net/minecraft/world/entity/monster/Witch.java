// Stand-in for Minecraft's Witch: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Witch extends Raider implements RangedAttackMob {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }

    private boolean usingItem;

    public boolean isDrinkingPotion() {
        return usingItem;
    }

    public void setUsingItem(boolean usingItem) {
        this.usingItem = usingItem;
    }

    /**
     * Does nothing here; Minecraft's witch throws a splash potion.
     */
    @Override
    public void performRangedAttack(net.minecraft.world.entity.LivingEntity target, float power) {
    }
}
