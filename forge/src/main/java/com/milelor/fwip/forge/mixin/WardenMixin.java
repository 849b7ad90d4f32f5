/*
 * Wraps the warden's attack-target setter so that the target set is whatever BrainTargets.change
 * returns for this warden and the requested target.
 */
package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.forge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;

/** Re-aims {@code Warden.setAttackTarget} so aggro follows the behavior's chosen target. */
@Mixin(Warden.class)
abstract class WardenMixin {

    @WrapMethod(method = "setAttackTarget(Lnet/minecraft/world/entity/LivingEntity;)V", require = 1)
    private void fwip$routeAttackTarget(LivingEntity cause, Operation<Void> original) {
        LivingEntity result = BrainTargets.change((LivingEntity) (Object) this, cause);
        // A null result skips the original setter and leaves the target unchanged; any other
        // result replaces the requested one.
        if (result != null) {
            original.call(result);
        }
    }
}
