/*
 * Lets other code, through a cast, fetch a living entity's hurt and death sound events and fire
 * its attack sound, running the entity's own overrides.
 */
package com.milelor.fwip.mixin.mind;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for LivingEntity's hurt and death sounds and its attack sound.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityVoiceInvoker {

    /**
     * May return null, meaning the entity has no sound for that damage source.
     */
    @Invoker("getHurtSound")
    @Nullable SoundEvent fwip$hurtSound(DamageSource damageSource);

    @Invoker("getDeathSound")
    @Nullable SoundEvent fwip$deathSound();

    @Invoker("playAttackSound")
    void fwip$playAttackSound();
}
