package com.milelor.fwip.mixin.absurd.items;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.items.SoundTaxDart;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sound Tax on Entity: a taxed entity's footstep is framed as a STEP, and every sound an entity plays
 * goes through {@link SoundTaxDart#intercept}, which swallows the one a frame captures.
 */
@Mixin(Entity.class)
abstract class SoundTaxStepMixin {

    /**
     * Wraps the call rather than the method, so a mob that plays its own step sound is framed too.
     * The frame is closed even when playing throws.
     */
    @WrapOperation(method = "move", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;playStepSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V"), require = 1)
    private void fwip$taxStep(Entity self, BlockPos pos, BlockState state, Operation<Void> original) {
        boolean framed = SoundTaxDart.begin(self, SoundTaxDart.Kind.STEP, state, null);
        try {
            original.call(self, pos, state);
        } finally {
            if (framed) SoundTaxDart.end(self);
        }
    }

    // A captured sound is not played: it becomes the frame's object instead.
    @Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$taxSound(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        if (SoundTaxDart.intercept((Entity) (Object) this, sound, volume, pitch)) ci.cancel();
    }
}
