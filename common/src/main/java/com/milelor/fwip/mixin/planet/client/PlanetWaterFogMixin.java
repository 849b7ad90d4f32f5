/*
 * Runs after vanilla has filled in the water fog data. While a planet is tilted on the client and
 * the camera is under planet water, it multiplies the fog distances by the camera entity's size
 * factor from PlanetCamera.sizeOf.
 */
package com.milelor.fwip.mixin.planet.client;

import com.milelor.fwip.client.absurd.planet.PlanetCamera;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the camera is under planet water, scales the water fog distances by the camera entity's size
 * ({@link PlanetCamera#sizeOf}).
 */
@Mixin(WaterFogEnvironment.class)
public abstract class PlanetWaterFogMixin {

    /**
     * TAIL placement matters: vanilla writes the fog distances first, and this hook then scales
     * the finished values.
     */
    @Inject(method = "setupFog", at = @At("TAIL"), require = 1)
    private void fwip$planetSeaFog(FogData fog, Camera camera, ClientLevel level,
                                   float renderDistance, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (!PlanetGravity.clientAnyTilted || !PlanetCamera.underPlanetWater(camera)) return;
        // The same factor is applied to each distance. For example, an s of 0.5 turns an
        // environmental end of 96 into 48 and halves the other three as well.
        float s = PlanetCamera.sizeOf(camera.entity());
        fog.environmentalStart *= s;
        fog.environmentalEnd *= s;
        fog.skyEnd *= s;
        fog.cloudEnd *= s;
    }
}
