/*
 * Hooks the start of Entity.isEyeInFluid so that a player's water query can answer true from the
 * planet bridge's own test. Every other query and entity falls through to the vanilla check
 * unchanged.
 */
package com.milelor.fwip.mixin.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a player's eye as in water while {@link PlanetClientBridge#eyeInPlanetWater} says it is inside
 * planet water. Only active while some planet is tilted.
 */
@Mixin(Entity.class)
public abstract class PlanetEyeFluidMixin {

    @Inject(method = "isEyeInFluid(Lnet/minecraft/tags/TagKey;)Z", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void fwip$planetWaterOnEyes(TagKey<Fluid> type, CallbackInfoReturnable<Boolean> cir) {
        // Checks both the server and client tilt flags first, so nothing else runs unless some
        // planet is tilted on either side.
        if (!PlanetGravity.anyTilted && !PlanetGravity.clientAnyTilted) return;
        // This is a reference comparison with the vanilla water tag key, so lava and other tag
        // queries keep the vanilla answer.
        if (type != FluidTags.WATER) return;
        if (!((Object) this instanceof Player player)) return;
        // The bridge can only force true. A false from it leaves the vanilla result, so ordinary
        // water still counts.
        if (PlanetClientBridge.eyeInPlanetWater(player)) cir.setReturnValue(true);
    }
}
