/*
 * Runs at the start of LivingEntity.knockback and hands the entity, the damage source's entity and
 * the three knockback values to FwipCommon.onLivingKnockback. It then either cancels the knockback
 * or overwrites the strength and both direction ratios before the original body runs.
 */
package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalDoubleRef;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies {@code LIVING_KNOCKBACK} at the head of {@code LivingEntity#knockback}; a null
 * result cancels the knockback.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityKnockbackMixin {

    /**
     * The three double references are bound by ordinal among the double parameters: 0 is strength,
     * 1 is ratioX and 2 is ratioZ.
     */
    @Inject(method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$knockback(double strength, double ratioX, double ratioZ,
            DamageSource damageSource, float attackerStrength, boolean stopSprinting,
            CallbackInfo ci,
            @Local(argsOnly = true, ordinal = 0) LocalDoubleRef strengthRef,
            @Local(argsOnly = true, ordinal = 1) LocalDoubleRef ratioXRef,
            @Local(argsOnly = true, ordinal = 2) LocalDoubleRef ratioZRef) {
        FwipCommon.Knockback result = FwipCommon.onLivingKnockback(
                (LivingEntity) (Object) this, damageSource.getEntity(), strength, ratioX, ratioZ);
        // Cancelling at the method head skips the whole knockback body.
        if (result == null) {
            ci.cancel();
            return;
        }
        // All three values are written every time, so returning the inputs unchanged keeps the
        // knockback as it was, while a strength of 0.4 returned as 0.8 doubles the push.
        strengthRef.set(result.strength());
        ratioXRef.set(result.ratioX());
        ratioZRef.set(result.ratioZ());
    }
}
