package com.milelor.fwip.fabric.mixin;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.entity.monster.Enderman;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the enderman's own teleport, as {@link ShulkerMixin} does the shulker's: calls the shared
 * {@link FwipCommon#onEntityTeleport} seam and keeps the enderman in place when it cancels.
 */
@Mixin(Enderman.class)
abstract class EndermanMixin {

    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$onEndermanTeleport(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        Enderman self = (Enderman) (Object) this;
        // Client side never consults the seam.
        if (!self.level().isClientSide() && !FwipCommon.onEntityTeleport(self, x, y, z)) {
            cir.setReturnValue(false);
        }
    }
}
