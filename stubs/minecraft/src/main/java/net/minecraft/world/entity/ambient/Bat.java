// Stand-in for Minecraft's Bat: only what this mod calls.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
        flies(new FlyingMoveControl(this, 20, true), new FlyingPathNavigation(this, level));
    }

    /**
     * Unsaved, unsynced field here; Minecraft keeps resting in saved entity data.
     */
    private boolean resting;

    public boolean isResting() {
        return resting;
    }

    public void setResting(boolean resting) {
        this.resting = resting;
    }
}
