/*
 * Hooks the start of Entity.turn so that, whenever DoorDashTakeover.blocksTurn returns true for
 * this entity, the call is cancelled before yaw or pitch change.
 */
package com.milelor.fwip.mixin.absurd.motion.client;

import com.milelor.fwip.client.absurd.motion.DoorDashTakeover;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels an entity's turning while the Door Dash takeover blocks it. */
@Mixin(Entity.class)
abstract class DoorDashTurnMixin {
    @Inject(method = "turn(DD)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$doorDashTurn(double yaw, double pitch, CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not an Entity subtype at
        // compile time.
        if (DoorDashTakeover.blocksTurn((Entity) (Object) this)) callback.cancel();
    }
}
