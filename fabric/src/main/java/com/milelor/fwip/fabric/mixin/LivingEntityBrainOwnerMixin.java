package com.milelor.fwip.fabric.mixin;

import com.milelor.fwip.fabric.duck.FwipBrainOwner;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Registers each entity with its brain (see {@code BrainMixin}) whenever the brain is handed out, so a
 * brain that replaced an earlier one is owned too before anything writes its memories through it.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityBrainOwnerMixin {

    @Inject(method = "getBrain", at = @At("RETURN"), require = 1)
    private void fwip$ownBrain(CallbackInfoReturnable<Brain<?>> cir) {
        Brain<?> brain = cir.getReturnValue();
        if (brain != null) {
            ((FwipBrainOwner) brain).fwip$setOwner((LivingEntity) (Object) this);
        }
    }
}
