package com.milelor.fwip.neoforge;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Hook for mobs that retarget through brain behaviors, so they reach the same target listeners as
 * {@code LivingChangeTargetEvent}. */
public final class BrainTargets {
    private BrainTargets() {}

    /** Runs the target listeners for a brain behavior retargeting {@code mob}. */
    public static @Nullable LivingEntity change(LivingEntity mob, @Nullable LivingEntity proposed) {
        // Client-side retargets skip the listeners and keep the proposed target, as the
        // LivingChangeTargetEvent bridge does.
        if (mob.level().isClientSide()) return proposed;
        return FwipCommon.onChangeTarget(mob, proposed);
    }
}
