// Stand-in for Minecraft's Squid: only what this mod calls.
package net.minecraft.world.entity.animal.squid;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Squid extends AgeableMob {
    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }

    private net.minecraft.world.phys.Vec3 movementVector = net.minecraft.world.phys.Vec3.ZERO;

    /** Swims along the movement vector. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (isInWater() && !level().isClientSide()) {
            setDeltaMovement(movementVector);
        }
    }
}
