// Stand-in for Minecraft's Bee: only what this mod calls.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Bee extends Animal implements NeutralMob {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
        flies(new FlyingMoveControl(this, 20, true), new FlyingPathNavigation(this, level));
    }

    private final NeutralMob.Anger anger = new NeutralMob.Anger();

    @Override
    public NeutralMob.Anger anger() {
        return anger;
    }

    @Override
    public void tick() {
        super.tick();
        anger.tick();
    }
}
