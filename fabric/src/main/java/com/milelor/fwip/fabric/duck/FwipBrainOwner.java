package com.milelor.fwip.fabric.duck;

import net.minecraft.world.entity.LivingEntity;

/**
 * Lets the owning entity register itself with its {@link net.minecraft.world.entity.ai.Brain Brain}
 * mixin.
 */
public interface FwipBrainOwner {
    /**
     * Until this is called, the Brain mixin passes every attack_target write through unfiltered.
     */
    void fwip$setOwner(LivingEntity owner);
}
