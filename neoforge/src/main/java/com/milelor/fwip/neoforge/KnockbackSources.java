package com.milelor.fwip.neoforge;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** {@code LivingKnockBackEvent} carries no attacker; {@link #enter} and {@link #exit} mark the damage source
 * being applied to a target on this thread, so the knockback listener can recover the attacker. */
public final class KnockbackSources {
    private static final class Current {
        @Nullable LivingEntity target;
        @Nullable DamageSource source;
    }

    /**
     * Each thread has one slot, and a nested enter overwrites it rather than stacking.
     */
    private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(Current::new);

    private KnockbackSources() {}

    public static void enter(LivingEntity target, DamageSource source) {
        Current current = CURRENT.get();
        current.target = target;
        current.source = source;
    }

    public static void exit(LivingEntity target) {
        Current current = CURRENT.get();
        // Only the marked target clears the slot, so exiting any other target leaves the current
        // mark intact.
        if (current.target == target) {
            current.target = null;
            current.source = null;
        }
    }

    public static @Nullable Entity attackerFor(LivingEntity target) {
        Current current = CURRENT.get();
        // The target is matched by identity. A different target, or no source, gives null, and the
        // source itself may have no entity.
        return current.target == target && current.source != null ? current.source.getEntity() : null;
    }
}
