package com.milelor.fwip.mixin.absurd.items;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.items.SoundTaxDart;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sound Tax on Mob: a taxed mob's idle sound is framed as an AMBIENT, so it floats up as a note.
 */
@Mixin(Mob.class)
abstract class SoundTaxAmbientMixin {

    @WrapOperation(method = "baseTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;playAmbientSound()V"), require = 1)
    private void fwip$taxAmbient(Mob self, Operation<Void> original) {
        boolean framed = SoundTaxDart.begin(self, SoundTaxDart.Kind.AMBIENT, null, null);
        try {
            original.call(self);
        } finally {
            if (framed) SoundTaxDart.end(self);
        }
    }
}
