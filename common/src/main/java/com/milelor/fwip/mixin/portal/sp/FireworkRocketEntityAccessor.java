/*
 * Exposes a firework rocket's private attached-entity check and the entity it is attached to, for
 * callers that cast a rocket to this interface.
 */
package com.milelor.fwip.mixin.portal.sp;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FireworkRocketEntity.class)
public interface FireworkRocketEntityAccessor {

    @Invoker("isAttachedToEntity")
    boolean fwip$isAttachedToEntity();

    @Accessor("attachedToEntity")
    LivingEntity fwip$getAttachedToEntity();
}
