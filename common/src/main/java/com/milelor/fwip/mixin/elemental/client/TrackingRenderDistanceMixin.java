/*
 * Hooks Entity.shouldRender so that any entity ElementalClient.drawFar accepts is reported as
 * renderable whatever the camera distance.
 */
package com.milelor.fwip.mixin.elemental.client;

import com.milelor.fwip.client.elemental.ElementalClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code Entity.shouldRender} return true for entities that {@link ElementalClient} wants drawn regardless of distance.
 */
@Mixin(Entity.class)
abstract class TrackingRenderDistanceMixin {

    /**
     * HEAD with cancellable returns true before vanilla's distance check; when drawFar is false
     * the method carries on and the vanilla result stands.
     */
    @Inject(method = "shouldRender(DDD)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$drawTrackedFar(double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        if (ElementalClient.drawFar((Entity) (Object) this)) cir.setReturnValue(true);
    }
}
