package com.milelor.fwip.mixin.planet.client;

import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops vanilla from shoving the local player out of blocks ({@code moveTowardsClosestSpace}) while the
 * planet bridge controls the player.
 */
@Mixin(LocalPlayer.class)
public abstract class PlanetLocalPlayerMixin {

    @Inject(method = "moveTowardsClosestSpace(DD)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetNoShove(double x, double z, CallbackInfo ci) {
        // Cancelled whatever x and z are, for as long as controlling is true. Vanilla's push-out
        // resumes once it turns false.
        if (PlanetClientBridge.controlling) ci.cancel();
    }
}
