package com.milelor.fwip.mixin.mind;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.mind.Voices;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ventriloquist on Entity: a voiced body's footsteps are the borrowed voice's, the sound a voice read
 * captures is not played, and the body's other own sounds speak with the voice.
 */
@Mixin(Entity.class)
abstract class VentriloquistEntityMixin {

    /** Wraps the call rather than the method, so a mob that plays its own step sound is voiced too. */
    @WrapOperation(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;playStepSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"), require = 1)
    private void fwip$voiceStep(Entity self, BlockPos pos, BlockState state, Operation<Void> original) {
        if (!Voices.playStep(self)) original.call(self, pos, state);
    }

    // While a voice is read off a throwaway mob, the sound it plays is kept instead of heard.
    @Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$captureVoice(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        if (Voices.capture(sound)) ci.cancel();
    }

    @ModifyVariable(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"), argsOnly = true, require = 1)
    private SoundEvent fwip$voiceOther(SoundEvent sound) {
        return Voices.mapOther((Entity) (Object) this, sound);
    }
}
