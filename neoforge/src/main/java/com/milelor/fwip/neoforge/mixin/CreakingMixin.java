package com.milelor.fwip.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.neoforge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.creaking.Creaking;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/** Creaking: route the activation target through {@link BrainTargets}. */
@Mixin(Creaking.class)
public abstract class CreakingMixin {

    /**
     * require = 1 makes loading fail if activate(Player) no longer exists.
     */
    @WrapMethod(method = "activate(Lnet/minecraft/world/entity/player/Player;)V", require = 1)
    private void fwip$routeActivationTarget(Player player, Operation<Void> original) {
        Creaking self = (Creaking) (Object) this;
        LivingEntity result = BrainTargets.change(self, player);
        if (result == null) {
            return; // no target: the activation is skipped
        }
        // A player result replaces the activating player directly.
        if (result instanceof Player replaced) {
            original.call(replaced);
        } else {
            // A non-player target: activate with the original player, then point
            // the attack target memory at the result.
            original.call(player);
            // The memory is set after the original call, so this value is the one left in the
            // brain.
            self.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, result);
        }
    }
}
