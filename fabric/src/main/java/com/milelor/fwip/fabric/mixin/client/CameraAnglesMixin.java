package com.milelor.fwip.fabric.mixin.client;

import com.milelor.fwip.client.FwipClient;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fabric has no camera-angles event, so once the camera's setup has set its rotation, the
 * registered {@link FwipClient#modifyCameraAngles} modifiers change it, as the
 * ViewportEvent.ComputeCameraAngles listeners do on NeoForge and Forge.
 */
@Mixin(Camera.class)
abstract class CameraAnglesMixin {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private float roll;

    @Shadow protected abstract void setRotation(float yRot, float xRot, float roll);

    @Inject(
            method = "update",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V",
                    shift = At.Shift.AFTER),
            require = 1
    )
    private void fwip$modifyAngles(float partialTick, CallbackInfo ci) {
        FwipClient.CameraAngles angles = new FwipClient.CameraAngles(yRot, xRot, roll);
        FwipClient.modifyCameraAngles(angles, partialTick);
        // Only a changed view is set again.
        if (angles.yaw != yRot || angles.pitch != xRot || angles.roll != roll) {
            setRotation(angles.yaw, angles.pitch, angles.roll);
        }
    }
}
