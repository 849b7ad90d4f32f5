package com.milelor.fwip.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.neoforge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.hoglin.HoglinAi;

import org.spongepowered.asm.mixin.Mixin;

/** Hoglin: route the attack target through {@link BrainTargets}; a null result skips the call. */
@Mixin(HoglinAi.class)
public abstract class HoglinAiMixin {

    /**
     * Wraps the static HoglinAi.setAttackTarget so every attack target set through it first passes
     * through BrainTargets.change. The returned entity is used in place of the original target,
     * and a null result skips the vanilla call. require = 1 makes the mixin fail to apply if the
     * target method is missing.
     */
    @WrapMethod(method = "setAttackTarget(Lnet/minecraft/world/entity/monster/hoglin/Hoglin;Lnet/minecraft/world/entity/LivingEntity;)V", require = 1)
    private static void fwip$routeAttackTarget(Hoglin body, LivingEntity target, Operation<Void> original) {
        // The hoglin is passed explicitly because the wrapped method is static and has no this.
        LivingEntity result = BrainTargets.change(body, target);
        // With null, the vanilla setter never runs, so the attack target is left unchanged.
        if (result != null) {
            original.call(body, result);
        }
    }
}
