package com.milelor.fwip.neoforge.mixin;

import com.milelor.fwip.neoforge.KnockbackSources;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marks the damage source being applied in {@code LivingEntity#hurtServer} through
 * {@link KnockbackSources}, so the {@code LivingKnockBackEvent} listener can recover the attacker of
 * the knockback that hurt causes.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityKnockbackSourceMixin {

    @Inject(method = "hurtServer", at = @At("HEAD"), require = 1)
    private void fwip$enterSource(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        KnockbackSources.enter((LivingEntity) (Object) this, source);
    }

    /** Every return, cancelled ones included, clears the mark. */
    @Inject(method = "hurtServer", at = @At("RETURN"), require = 1)
    private void fwip$exitSource(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir) {
        KnockbackSources.exit((LivingEntity) (Object) this);
    }
}
