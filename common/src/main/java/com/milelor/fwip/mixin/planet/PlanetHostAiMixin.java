package com.milelor.fwip.mixin.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link PersonalPlanetDart} adjust a host mob right before its {@code serverAiStep} and restore it
 * right after. Only active while any host exists.
 */
@Mixin(Mob.class)
public abstract class PlanetHostAiMixin {

    /**
     * Paired with the RETURN hook below, so whatever beforeHostAi changes on this mob, afterHostAi
     * sees it on the same mob.
     */
    @Inject(method = "serverAiStep", at = @At("HEAD"), require = 1)
    private void fwip$planetHostOnGround(CallbackInfo ci) {
        if (PersonalPlanetDart.anyHost) PersonalPlanetDart.beforeHostAi((Mob) (Object) this);
    }

    @Inject(method = "serverAiStep", at = @At("RETURN"), require = 1)
    private void fwip$planetHostBackToCore(CallbackInfo ci) {
        // anyHost is read again here, not carried over from HEAD, so the restore follows the
        // flag's current value.
        if (PersonalPlanetDart.anyHost) PersonalPlanetDart.afterHostAi((Mob) (Object) this);
    }
}
