package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fabric call-outs for damage, which Fabric API has no amount-changing event for: the incoming amount
 * goes through {@link FwipCommon#onLivingHurt} in {@code hurtServer}, and the damage {@code actuallyHurt}
 * takes off an entity's health goes to {@link FwipCommon#onLivingDamaged}.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityHurtMixin {

    /**
     * Runs before the first isSleeping call in hurtServer, as on Forge, so a changed amount is seen
     * by the code after that point.
     */
    @Inject(method = "hurtServer", at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;isSleeping()Z",
                    ordinal = 0),
            cancellable = true, require = 1)
    private void fwip$incomingDamage(ServerLevel level, DamageSource source, float amount,
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) LocalFloatRef amountRef) {
        float incoming = amountRef.get();
        float result = FwipCommon.onLivingHurt((LivingEntity) (Object) this, source, incoming);
        // NaN fails both comparisons below, so it is caught first and leaves the damage alone.
        if (Float.isNaN(result)) {
            Fwip.LOGGER.warn("Fwip: a hurt listener returned NaN for {}; damage left unchanged", this);
        } else if (result < 0.0F) {
            // A negative result cancels the hurt.
            cir.setReturnValue(false);
        } else if (result != incoming) {
            amountRef.set(result);
        }
    }

    /**
     * Reports the damage taken off the health, after armour and absorption and not capped at the health
     * left; nothing when armour, absorption or immunity took it all.
     */
    @WrapOperation(method = "actuallyHurt", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"), require = 1)
    private void fwip$afterDamage(LivingEntity self, float health, Operation<Void> setHealth,
            @Local(argsOnly = true) DamageSource source) {
        float dealt = self.getHealth() - health;
        setHealth.call(self, health);
        if (dealt > 0.0F) {
            FwipCommon.onLivingDamaged(self, source, dealt);
        }
    }
}
