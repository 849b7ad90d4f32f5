package com.milelor.fwip.forge;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Loader-agnostic target-change chain. Client-side updates are skipped here (return the proposed
 * value unchanged).
 */
public final class BrainTargets {

    private BrainTargets() {
    }

    /** Returns the (possibly replaced) target for {@code mob}. */
    public static @Nullable LivingEntity change(LivingEntity mob, @Nullable LivingEntity proposed) {
        // Clients never run the chain. The proposed target passes through unchanged.
        if (mob.level().isClientSide()) {
            return proposed;
        }
        return FwipCommon.onChangeTarget(mob, proposed);
    }
}
