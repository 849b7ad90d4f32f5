/*
 * Hooks the start of LivingEntity.canGlide so GravityDart can veto gliding for each entity.
 */
package com.milelor.fwip.mixin.movement1;

import com.milelor.fwip.dart.behavior.movement.GravityDart;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code canGlide} answer false while GravityDart blocks gliding for the entity.
 */
@Mixin(LivingEntity.class)
public abstract class GravityGlideMixin {

    @Inject(method = "canGlide", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$gravityNoGlide(CallbackInfoReturnable<Boolean> cir) {
        if (GravityDart.blocksGliding((LivingEntity) (Object) this)) {
            // Setting the value cancels the vanilla check; when blocksGliding is false the vanilla
            // logic runs unchanged, so this hook can only remove gliding, never grant it.
            cir.setReturnValue(false);
        }
    }
}
