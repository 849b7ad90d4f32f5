package com.milelor.fwip.mixin.mind;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.mind.Voices;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Ventriloquist on Mob: a voiced mob's idle and attack sounds are the borrowed voice's.
 */
@Mixin(Mob.class)
abstract class VentriloquistMobMixin {

    @WrapOperation(method = "playAmbientSound", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;getAmbientSound()Lnet/minecraft/sounds/SoundEvent;"), require = 1)
    private SoundEvent fwip$voiceAmbient(Mob self, Operation<SoundEvent> original) {
        return Voices.map(self, Voices.Category.AMBIENT, original.call(self));
    }

    // A voice can give an attack sound to a body that never had one; the body's own then stays silent.
    @WrapOperation(method = "doHurtTarget", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Mob;playAttackSound()V"), require = 1)
    private void fwip$voiceAttack(Mob self, Operation<Void> original) {
        SoundEvent voiced = Voices.map(self, Voices.Category.ATTACK, null);
        if (voiced != null) self.playSound(voiced, 1.0F, self.getVoicePitch());
        else original.call(self);
    }
}
