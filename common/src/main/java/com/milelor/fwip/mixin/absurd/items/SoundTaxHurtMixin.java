package com.milelor.fwip.mixin.absurd.items;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.items.SoundTaxDart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sound Tax on LivingEntity: a taxed mob's hurt sound is framed as a HURT, so it fires spikes instead.
 */
@Mixin(LivingEntity.class)
abstract class SoundTaxHurtMixin {

    // The damage source rides along in the frame; the spikes' end runs after the sound call returns.
    @WrapOperation(method = "hurtServer", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;playHurtSound(Lnet/minecraft/world/damagesource/DamageSource;)V"), require = 1)
    private void fwip$taxHurt(LivingEntity self, DamageSource source, Operation<Void> original) {
        boolean framed = SoundTaxDart.begin(self, SoundTaxDart.Kind.HURT, null, source);
        try {
            original.call(self, source);
        } finally {
            if (framed) SoundTaxDart.end(self);
        }
    }
}
