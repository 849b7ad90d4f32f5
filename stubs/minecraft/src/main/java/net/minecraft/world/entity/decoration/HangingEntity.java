// Stand-in for Minecraft's HangingEntity: only what this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class HangingEntity extends BlockAttachedEntity {
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    /** Still hanging while the block it is attached to is solid. */
    public boolean survives() {
        return pos == null || !level().getBlockState(pos).isAir();
    }

    public void dropItem(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity breaker) {
    }
}
