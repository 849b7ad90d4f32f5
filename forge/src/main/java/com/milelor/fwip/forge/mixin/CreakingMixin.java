package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.forge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/** Re-aims {@code Creaking#activate} so full aggro follows the behavior's chosen target. */
@Mixin(Creaking.class)
abstract class CreakingMixin {

    /**
     * With require = 1, loading fails if this method signature is absent.
     */
    @WrapMethod(method = "activate(Lnet/minecraft/world/entity/player/Player;)V", require = 1)
    private void fwip$routeActivationTarget(Player cause, Operation<Void> original) {
        Creaking self = (Creaking) (Object) this;
        // A null result skips activation, a Player replaces the cause, and any other entity
        // becomes the attack target.
        LivingEntity result = BrainTargets.change(self, cause);
        if (result == null) {
            return; // null skips the activation
        }
        if (result instanceof Player replacement) {
            // Full activation against the replacement player.
            original.call(replacement);
        } else {
            // activate takes a Player, so a non-player target is set as ATTACK_TARGET after
            // activating with the original player.
            original.call(cause);
            // Set after the original call so that it replaces anything activate stored. Activation
            // still runs against the original cause.
            self.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, result);
        }
    }
}
