package com.milelor.fwip.forge.mixin;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the health an entity lost in {@code LivingEntity#actuallyHurt} to
 * {@link FwipCommon#onLivingDamaged}, beside {@code LivingEntityHurtMixin}'s incoming-damage filter.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDamagedMixin {

    /** Health before the running actuallyHurt, for the damage it dealt. */
    @Unique
    private float fwip$healthBeforeDamage;

    @Inject(method = "actuallyHurt", at = @At("HEAD"), require = 1)
    private void fwip$beforeDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo ci) {
        fwip$healthBeforeDamage = ((LivingEntity) (Object) this).getHealth();
    }

    /** Reports the health actually lost; nothing when armour, absorption or immunity took it all. */
    @Inject(method = "actuallyHurt", at = @At("RETURN"), require = 1)
    private void fwip$afterDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        float dealt = fwip$healthBeforeDamage - self.getHealth();
        if (dealt > 0.0F) {
            FwipCommon.onLivingDamaged(self, source, dealt);
        }
    }
}
