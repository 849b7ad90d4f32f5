// Stand-in for Minecraft's Vex: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        // A plain flier here; Minecraft's vex flies through blocks.
        flies(new FlyingMoveControl(this, 20, true), new FlyingPathNavigation(this, level));
    }

    private net.minecraft.world.entity.Mob owner;

    public net.minecraft.world.entity.Mob getOwner() {
        return owner;
    }

    public void setOwner(net.minecraft.world.entity.Mob owner) {
        this.owner = owner;
    }
}
