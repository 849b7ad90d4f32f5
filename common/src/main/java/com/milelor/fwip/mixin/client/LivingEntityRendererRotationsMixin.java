package com.milelor.fwip.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.render.ModelPoseHooks;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Right after a living renderer's {@code setupRotations}, hands the state and the already scaled and
 * turned pose to {@link ModelPoseHooks#afterSetupRotations} (sleep tilt, then the registered body
 * transforms), before the model's own flip and offset.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererRotationsMixin {

    /**
     * The full descriptor picks the real submit, not the bridge that takes a plain entity state.
     * require = 1 makes loading fail if the setupRotations call is not found.
     */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;setupRotations(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V",
                    shift = At.Shift.AFTER),
            require = 1)
    private void fwip$afterSetupRotations(LivingEntityRenderState state, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        ModelPoseHooks.afterSetupRotations(state, poseStack);
    }
}
