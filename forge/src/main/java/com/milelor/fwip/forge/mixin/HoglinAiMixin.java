/*
 * Wraps the static hoglin brain setter for the attack target so that the target actually stored is
 * the one returned by BrainTargets.change for this hoglin and the requested target.
 */
package com.milelor.fwip.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.forge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.hoglin.HoglinAi;

import org.spongepowered.asm.mixin.Mixin;

/** Re-aims {@code HoglinAi.setAttackTarget} so aggro follows the behavior's chosen target. */
@Mixin(HoglinAi.class)
abstract class HoglinAiMixin {

    @WrapMethod(method = "setAttackTarget(Lnet/minecraft/world/entity/monster/hoglin/Hoglin;Lnet/minecraft/world/entity/LivingEntity;)V", require = 1)
    private static void fwip$routeAttackTarget(Hoglin body, LivingEntity cause,
            Operation<Void> original) {
        // The body is passed as the owning entity because the static method has no instance of its
        // own.
        LivingEntity result = BrainTargets.change(body, cause);
        // A null result skips the original call, so the hoglin's target stays as it was; any
        // non-null result, even the unchanged cause, goes through the original method.
        if (result != null) {
            original.call(body, result);
        }
    }
}
