// Stand-in for Minecraft's Allay: only what this mod calls.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;

public class Allay extends PathfinderMob {
    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        flies(new FlyingMoveControl(this, 20, true), new FlyingPathNavigation(this, level));
    }

    /**
     * Dancing here is a plain field, not synced to clients as in Minecraft.
     */
    private boolean dancing;

    public boolean isDancing() {
        return dancing;
    }

    public void setDancing(boolean dancing) {
        this.dancing = dancing;
    }
}
