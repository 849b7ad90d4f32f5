// Stand-in for Minecraft's Pillager: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager implements CrossbowAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    private boolean chargingCrossbow;

    /**
     * Only stored; Minecraft syncs it for the arm pose.
     */
    public void setChargingCrossbow(boolean charging) {
        this.chargingCrossbow = charging;
    }
}
