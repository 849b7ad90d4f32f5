// Stand-in for Minecraft's ZombifiedPiglin: only what this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie implements NeutralMob {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    private EntityReference<LivingEntity> persistentAngerTarget;
    private int remainingPersistentAngerTime;

    @Override
    public void setPersistentAngerTarget(EntityReference<LivingEntity> target) {
        this.persistentAngerTarget = target;
    }

    public EntityReference<LivingEntity> getPersistentAngerTarget() {
        return persistentAngerTarget;
    }

    @Override
    public void startPersistentAngerTimer() {
        remainingPersistentAngerTime = 400 + random.nextInt(380);
    }

    @Override
    public void stopBeingAngry() {
        persistentAngerTarget = null;
        remainingPersistentAngerTime = 0;
    }

    @Override
    public boolean isAngry() {
        return remainingPersistentAngerTime > 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) {
            persistentAngerTarget = null;
        }
    }
}
