/*
 * Hooks server-side damage just before the first isSleeping check in hurtServer and passes the
 * current amount to FwipCommon.onLivingHurt. The returned float then leaves the hurt alone,
 * cancels it or replaces the amount. The amount argument is read and written through a local
 * reference, so a replaced value is what the rest of hurtServer uses.
 */
package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies {@code LIVING_HURT_FILTER} at {@code LivingEntity#hurtServer}.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityHurtMixin {

    @Inject(method = "hurtServer", at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;isSleeping()Z",
                    ordinal = 0),
            cancellable = true, require = 1)
    private void fwip$incomingDamage(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) LocalFloatRef amountRef) {
        float incoming = amountRef.get();
        float result = FwipCommon.onLivingHurt((LivingEntity) (Object) this, source, incoming);
        // NaN fails both the negative test and equality, so without this branch it would be
        // written back as the damage; here it is only logged.
        if (Float.isNaN(result)) {
            Fwip.LOGGER.warn("Fwip: a hurt listener returned NaN for {}; damage left unchanged",
                    this);
        } else if (result < 0.0F) {
            // A negative result cancels the hurt.
            cir.setReturnValue(false);
        } else if (result != incoming) {
            // Only a differing non-negative value is written back: an incoming 6.0 with a result
            // of 3.0 sets the amount to 3.0. A result of 0.0 still lets the hurt go on, with zero
            // damage.
            amountRef.set(result);
        }
    }
}
