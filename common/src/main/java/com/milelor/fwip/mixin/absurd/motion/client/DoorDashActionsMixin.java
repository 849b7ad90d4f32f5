/*
 * Checks DoorDashTakeover.blocksActions() afresh at the head of each attack or use call and, when
 * it holds, stops the vanilla body from running.
 */
package com.milelor.fwip.mixin.absurd.motion.client;

import com.milelor.fwip.client.absurd.motion.DoorDashTakeover;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Drops the player's attacks and uses while the Door Dash takeover holds her. */
@Mixin(Minecraft.class)
abstract class DoorDashActionsMixin {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$doorDashAttack(CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value also cancels the method; false tells the caller that no attack
        // started.
        if (DoorDashTakeover.blocksActions()) callback.setReturnValue(false);
    }

    /** The use and the held attack. */
    @Inject(method = {"startUseItem", "continueAttack"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void fwip$doorDashUse(CallbackInfo callback) {
        // With require = 2, mixin application fails unless both startUseItem and continueAttack
        // are matched.
        if (DoorDashTakeover.blocksActions()) callback.cancel();
    }
}
