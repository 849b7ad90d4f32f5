// Stand-in for Minecraft's Spider: only what this mod calls.
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    /**
     * This is a plain field, not Minecraft's synced entity data flag, so it is not sent to
     * clients.
     */
    private boolean climbing;

    public boolean isClimbing() {
        return climbing;
    }

    public void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }

    @Override
    public boolean onClimbable() {
        return isClimbing();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            setClimbing(horizontalCollision);
        }
    }
}
