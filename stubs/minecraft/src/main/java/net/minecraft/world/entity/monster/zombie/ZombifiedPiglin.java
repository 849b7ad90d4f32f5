// Stand-in for Minecraft's ZombifiedPiglin: only what this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie implements NeutralMob {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    private final NeutralMob.Anger anger = new NeutralMob.Anger();

    @Override
    public NeutralMob.Anger anger() {
        return anger;
    }

    @Override
    public void tick() {
        super.tick();
        // Minecraft updates this anger in server AI steps only.
        anger.tick();
    }
}
