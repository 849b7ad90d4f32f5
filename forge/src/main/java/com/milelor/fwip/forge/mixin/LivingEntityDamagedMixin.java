package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the damage {@code LivingEntity#actuallyHurt} takes off an entity's health to
 * {@link FwipCommon#onLivingDamaged}, beside {@code LivingEntityHurtMixin}'s incoming-damage filter.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDamagedMixin {

    /**
     * Reports the damage taken off the health, after armour and absorption and not capped at the health
     * left; nothing when armour, absorption or immunity took it all.
     */
    @WrapOperation(method = "actuallyHurt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"), require = 1)
    private void fwip$afterDamage(LivingEntity self, float health, Operation<Void> setHealth,
            @Local(argsOnly = true) DamageSource source) {
        float dealt = self.getHealth() - health;
        setHealth.call(self, health);
        if (dealt > 0.0F) {
            FwipCommon.onLivingDamaged(self, source, dealt);
        }
    }
}
