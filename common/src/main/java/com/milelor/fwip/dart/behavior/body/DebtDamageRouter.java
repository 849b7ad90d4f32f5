package com.milelor.fwip.dart.behavior.body;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Sends each damage event to the debt, leech and sympathy darts in a fixed order.
 */
public final class DebtDamageRouter {

    private DebtDamageRouter() {}

    /** The debt dart goes first; if it consumes the hit, the leech and sympathy darts are skipped. */
    public static void onDamaged(LivingEntity target, DamageSource source, float dealt) {
        if (DebtDart.onDamaged(target, source, dealt)) return;
        LeechDart.onDamaged(target, source, dealt);
        SympathyDart.onDamaged(target, source, dealt);
    }
}
