/*
 * Hooks Entity.playSound so that each sound an entity plays on the server, unless the entity is
 * silent, is also passed with the entity's sound source to BellyDungeons.hostSound.
 */
package com.milelor.fwip.mixin.dungeonbelly;

import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDungeons;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Relays an entity's own played sounds to its belly. Server-side, non-silent emissions only.
 */
@Mixin(Entity.class)
abstract class BellyHostSoundMixin {

    /**
     * TAIL runs after vanilla's playSound body, so the relay adds to the normal sound with the
     * same event, volume and pitch.
     */
    @Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("TAIL"), require = 1)
    private void fwip$bellyRelay(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Silent entities and client-side calls stop here, so only server-side emissions reach
        // BellyDungeons.
        if (self.isSilent() || self.level().isClientSide()) return;
        BellyDungeons.hostSound(self, sound, self.getSoundSource(), volume, pitch);
    }
}
