/*
 * Runs at the start of each attack press and checks the crosshair target. A hit on a
 * PersonalPlanet starts mining through PlanetMining and cuts the vanilla attack short. Any other
 * target leaves startAttack untouched.
 */
package com.milelor.fwip.mixin.planet.client;

import com.milelor.fwip.client.absurd.planet.PlanetMining;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attack pressed while the crosshair rests on a planet starts breaking its block through {@link PlanetMining}
 * instead of hitting the planet entity.
 */
@Mixin(Minecraft.class)
public abstract class PlanetAttackMixin {

    /**
     * The client's crosshair target may be null or a block hit; the instanceof test below rejects
     * both.
     */
    @Shadow public @Nullable HitResult hitResult;

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$planetDig(CallbackInfoReturnable<Boolean> cir) {
        if (this.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof PersonalPlanet planet) {
            PlanetMining.start(planet);
            // Setting a return value cancels the rest of startAttack, so the vanilla entity attack
            // never runs. False is the result handed back to its caller.
            cir.setReturnValue(false);
        }
    }
}
