/*
 * Hooks ModelFeatureRenderer.prepareModel so that, for each submit, ModelPoseHooks.afterSetupAnim
 * receives the model and its render state once the model's own setupAnim has run.
 */
package com.milelor.fwip.mixin.client;

import com.milelor.fwip.client.render.ModelPoseHooks;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Right after each submit's {@code model.setupAnim(state)}, hands the model and its render state to {@link ModelPoseHooks}.
 */
@Mixin(ModelFeatureRenderer.class)
public abstract class ModelFeatureRendererMixin {

    /**
     * require = 1 fails mixin application if the setupAnim call is not found; the AFTER shift
     * means the hook sees the pose setupAnim produced, so any change it makes replaces that
     * animation.
     */
    @Inject(
            method = "prepareModel",
            require = 1,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/model/Model;setupAnim(Ljava/lang/Object;)V",
                    shift = At.Shift.AFTER))
    private void fwip$afterSetupAnim(ModelFeatureRenderer.Submit<?> submit, CallbackInfo ci) {
        // Model and state come from the same submit, so the hook always pairs a model with its own
        // render state.
        ModelPoseHooks.afterSetupAnim(submit.model(), submit.state());
    }
}
