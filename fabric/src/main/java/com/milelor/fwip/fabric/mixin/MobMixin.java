package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fabric call-out for target changes: intercepts vanilla's own {@code Mob.setTarget} post-validation
 * via a {@code @ModifyExpressionValue} on the {@code Mob.asValidTarget} call it already makes, and
 * routes the validated target through {@link FwipCommon#onChangeTarget} on the server.
 */
@Mixin(Mob.class)
abstract class MobMixin {

    /**
     * Wraps the value asValidTarget returns, so the rule sees the target after vanilla validation,
     * and its return replaces that value inside setTarget.
     */
    @ModifyExpressionValue(
            method = "setTarget(Lnet/minecraft/world/entity/LivingEntity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;asValidTarget(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/entity/LivingEntity;"),
            require = 1
    )
    private @Nullable LivingEntity fwip$onChangeTarget(@Nullable LivingEntity validated) {
        Mob self = (Mob) (Object) this;
        // The rule is applied on the server only. Client-side calls keep the validated value.
        if (self.level().isClientSide()) {
            return validated;
        }
        // validated may be null when the target is being cleared; the rule is consulted then too.
        return FwipCommon.onChangeTarget(self, validated);
    }
}
