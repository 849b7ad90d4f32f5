package com.milelor.fwip.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.client.FwipVolume;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scales the volume the sound engine works out for each sound by {@link FwipVolume#factor}: Fwip's
 * own sounds follow the Fwip volume sliders, every other sound is left as it is.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineVolumeMixin {

    /**
     * The engine recomputes this volume when a sound starts and when a volume slider moves, so a
     * slider change reaches sounds that are already playing.
     */
    @ModifyReturnValue(
            method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"),
            require = 1)
    private float fwip$fwipVolume(float volume, @Local(argsOnly = true) SoundInstance instance) {
        return volume * FwipVolume.factor(instance);
    }
}
