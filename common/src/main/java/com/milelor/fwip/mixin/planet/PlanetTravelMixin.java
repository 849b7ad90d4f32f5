package com.milelor.fwip.mixin.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the local player's travel and jump to the planet bridge on the client; vanilla's are skipped when the
 * bridge moved the player.
 */
@Mixin(LivingEntity.class)
public abstract class PlanetTravelMixin {

    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetTravel(Vec3 input, CallbackInfo ci) {
        if ((Object) this instanceof Player player && PlanetClientBridge.travel(player)) ci.cancel();
    }

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetJump(CallbackInfo ci) {
        if (PlanetClientBridge.jump((LivingEntity) (Object) this)) ci.cancel();
    }
}
