package com.milelor.fwip.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.milelor.fwip.neoforge.BrainTargets;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zoglin;

import org.spongepowered.asm.mixin.Mixin;

/** Zoglins: route the attack target through {@link BrainTargets}; a null result skips the call. */
@Mixin(Zoglin.class)
public abstract class ZoglinMixin {

    /**
     * Wraps Zoglin.setAttackTarget so each target set through it is first passed to
     * BrainTargets.change with the zoglin itself. The returned entity replaces the target, and
     * null skips the vanilla call. require = 1 fails the mixin if the method is missing.
     */
    @WrapMethod(method = "setAttackTarget(Lnet/minecraft/world/entity/LivingEntity;)V", require = 1)
    private void fwip$routeAttackTarget(LivingEntity target, Operation<Void> original) {
        // The mixin instance is the zoglin at runtime, hence the double cast through Object.
        LivingEntity result = BrainTargets.change((LivingEntity) (Object) this, target);
        // A null result leaves the current attack target unchanged.
        if (result != null) {
            original.call(result);
        }
    }
}
