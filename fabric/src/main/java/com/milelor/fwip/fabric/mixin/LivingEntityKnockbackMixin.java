package com.milelor.fwip.fabric.mixin;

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
 * Fabric call-out for knockback, joined as on Forge: {@link FwipCommon#onLivingKnockback} at the head of
 * {@code LivingEntity#knockback}; a null result cancels the knockback.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityKnockbackMixin {

    @Inject(method = "knockback(DDDLnet/minecraft/world/damagesource/DamageSource;FZ)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$knockback(double strength, double ratioX, double ratioZ,
            DamageSource damageSource, float attackerStrength, boolean stopSprinting,
            CallbackInfo ci,
            @Local(argsOnly = true, ordinal = 0) LocalDoubleRef strengthRef,
            @Local(argsOnly = true, ordinal = 1) LocalDoubleRef ratioXRef,
            @Local(argsOnly = true, ordinal = 2) LocalDoubleRef ratioZRef) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The client side never consults the rule, as with the other Fabric call-outs.
        if (self.level().isClientSide()) {
            return;
        }
        FwipCommon.Knockback result = FwipCommon.onLivingKnockback(
                self, damageSource.getEntity(), strength, ratioX, ratioZ);
        if (result == null) {
            ci.cancel();
            return;
        }
        strengthRef.set(result.strength());
        ratioXRef.set(result.ratioX());
        ratioZRef.set(result.ratioZ());
    }
}
