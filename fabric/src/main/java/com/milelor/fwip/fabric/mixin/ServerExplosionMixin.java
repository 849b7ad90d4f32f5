/*
 * Injects at the head of ServerExplosion.explode and cancels the whole call when the shared hook
 * refuses it. Because of require = 1, a failed injection makes Mixin raise an error instead of
 * letting the game run without the hook.
 */
package com.milelor.fwip.fabric.mixin;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fabric call-out for explosions: {@link FwipCommon#onExplosionStart} may cancel one before it acts. */
@Mixin(ServerExplosion.class)
abstract class ServerExplosionMixin {

    @Inject(method = "explode", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$onExplosionStart(CallbackInfo ci) {
        ServerExplosion self = (ServerExplosion) (Object) this;
        // A false return cancels explode before any of its code runs, so the explosion has no
        // effect. A true return lets it go on unchanged.
        if (!FwipCommon.onExplosionStart(self.level(), self)) {
            ci.cancel();
        }
    }
}
