package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fabric call-outs for damage, which Fabric API has no amount-changing event for: the incoming amount
 * goes through {@link FwipCommon#onLivingHurt} in {@code hurtServer}, and the health an entity lost in
 * {@code actuallyHurt} goes to {@link FwipCommon#onLivingDamaged}.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityHurtMixin {

    /** Health before the running actuallyHurt, for the damage it dealt. */
    @Unique
    private float fwip$healthBeforeDamage;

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

    @Inject(method = "actuallyHurt", at = @At("HEAD"), require = 1)
    private void fwip$beforeDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo ci) {
        fwip$healthBeforeDamage = ((LivingEntity) (Object) this).getHealth();
    }

    /** Reports the health actually lost; nothing when armour, absorption or immunity took it all. */
    @Inject(method = "actuallyHurt", at = @At("RETURN"), require = 1)
    private void fwip$afterDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        float dealt = fwip$healthBeforeDamage - self.getHealth();
        if (dealt > 0.0F) {
            FwipCommon.onLivingDamaged(self, source, dealt);
        }
    }
}
