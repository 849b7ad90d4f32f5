/*
 * Wraps the two sound-event getters that LivingEntity reads when it plays a hurt or death sound.
 * The body's own event is still fetched and is handed to Voices.map with a category; the event
 * Voices.map returns is the one that gets played.
 */
package com.milelor.fwip.mixin.mind;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.mind.Voices;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Ventriloquist on LivingEntity: a voiced body's hurt and death sounds are the borrowed voice's.
 */
@Mixin(LivingEntity.class)
abstract class VentriloquistLivingEntityMixin {

    @WrapOperation(method = "playHurtSound", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getHurtSound(Lnet/minecraft/world/damagesource/DamageSource;)Lnet/minecraft/sounds/SoundEvent;"), require = 1)
    private SoundEvent fwip$voiceHurt(LivingEntity self, DamageSource source, Operation<SoundEvent> original) {
        // The body's own hurt event is computed first, for the same damage source, and is passed
        // in. Only the event Voices.map returns reaches playHurtSound.
        return Voices.map(self, Voices.Category.HURT, original.call(self, source));
    }

    @WrapOperation(method = "die", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getDeathSound()Lnet/minecraft/sounds/SoundEvent;"), require = 1)
    private SoundEvent fwip$voiceDeath(LivingEntity self, Operation<SoundEvent> original) {
        // Same pattern inside die, under the DEATH category. getDeathSound takes no argument, so
        // only the entity is passed on.
        return Voices.map(self, Voices.Category.DEATH, original.call(self));
    }
}
