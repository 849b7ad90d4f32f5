package com.milelor.fwip.effect;

import net.minecraft.world.entity.LivingEntity;

/** Effects that are picked up again through resume when a persisted effect is loaded. */
public interface ResumableEffect {

    /**
     * Called with the amplifier when a persisted effect is loaded, to restore its tracking.
     */
    void resume(LivingEntity entity, int amplifier);
}
