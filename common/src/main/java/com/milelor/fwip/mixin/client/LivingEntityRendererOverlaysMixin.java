package com.milelor.fwip.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.debug.DebugOverlay;
import com.milelor.fwip.client.speech.SpeechBubbles;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of a living renderer's submit, once the model, its layers and the name tag are in
 * and the model's pose is popped, submits the speaker's {@link SpeechBubbles} bubble and the
 * {@link DebugOverlay} lines above the entity.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererOverlaysMixin {

    /** The same full descriptor as the rotations mixin: the real submit, not the bridge. */
    @Inject(
            method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("TAIL"),
            require = 1)
    private void fwip$overlays(LivingEntityRenderState state, PoseStack poseStack,
            SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        SpeechBubbles.submit(state, poseStack, collector, camera);
        DebugOverlay.submit(state, poseStack, collector, camera);
    }
}
