// Stand-in for Forge's patch of Minecraft's camera setup: the camera's angles event.
package net.minecraftforge.mixin;

import net.minecraft.client.Camera;
import net.minecraftforge.client.event.ViewportEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts ViewportEvent.ComputeCameraAngles once the setup has set the camera's rotation; the camera takes its angles. */
@Mixin(Camera.class)
abstract class CameraEventsMixin {
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private float roll;

    @Shadow protected abstract void setRotation(float yRot, float xRot, float roll);

    @Inject(method = "update", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V",
            shift = At.Shift.AFTER))
    private void forge$computeCameraAngles(float partialTick, CallbackInfo ci) {
        ViewportEvent.ComputeCameraAngles event =
                new ViewportEvent.ComputeCameraAngles(partialTick, this.yRot, this.xRot, this.roll);
        ViewportEvent.ComputeCameraAngles.BUS.post(event);
        this.setRotation(event.getYaw(), event.getPitch(), event.getRoll());
    }
}
