/*
 * Reads and writes three private damage-tracking fields of a living entity: the last damage
 * source, its timestamp and the last hurt amount.
 */
package com.milelor.fwip.mixin.portal.sp;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityHurtAccessor {
    /**
     * Each field has a matching getter and setter, both generated by Mixin from the same target
     * field name.
     */
    @Accessor("lastDamageSource")
    DamageSource fwip$getLastDamageSource();

    @Accessor("lastDamageSource")
    void fwip$setLastDamageSource(DamageSource damageSource);

    @Accessor("lastDamageStamp")
    long fwip$getLastDamageStamp();

    @Accessor("lastDamageStamp")
    void fwip$setLastDamageStamp(long lastDamageStamp);

    @Accessor("lastHurt")
    float fwip$getLastHurt();

    @Accessor("lastHurt")
    void fwip$setLastHurt(float lastHurt);
}
