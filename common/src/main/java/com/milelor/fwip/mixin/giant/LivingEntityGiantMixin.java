/*
 * Forwards changes to a living entity's Scale attribute to PerspectiveGiants, and makes random
 * teleports fail for giants.
 */
package com.milelor.fwip.mixin.giant;

import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGiants;
import com.milelor.fwip.entity.BigEntityAccess;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to LivingEntity that reports Scale attribute changes to
 * {@link PerspectiveGiants} and keeps giants from random teleports.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityGiantMixin {
    /**
     * Runs at HEAD without cancelling, so PerspectiveGiants hears of the update before the vanilla
     * handling, which still runs afterwards.
     */
    @Inject(method = "onAttributeUpdated", at = @At("HEAD"), require = 1)
    private void fwip$giantSize(final Holder<Attribute> attribute, final CallbackInfo ci) {
        // Only Scale updates are forwarded; any other attribute passes straight through to
        // vanilla.
        if (attribute.is(Attributes.SCALE)) {
            PerspectiveGiants.scaleChanged((LivingEntity) (Object) this);
        }
    }

    /** A giant's random teleport always fails. */
    @Inject(method = "randomTeleport", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$giantsDontTeleport(final CallbackInfoReturnable<Boolean> cir) {
        // At runtime this mixin instance is the LivingEntity itself, so it can be checked
        // directly. Setting false cancels before vanilla attempts any teleport.
        if (BigEntityAccess.isGiant(this)) {
            cir.setReturnValue(false);
        }
    }
}
