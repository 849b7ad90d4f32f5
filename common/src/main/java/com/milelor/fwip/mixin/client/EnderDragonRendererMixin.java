package com.milelor.fwip.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.render.DragonStuckDarts;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the darts stuck in the Ender Dragon, which has no living-entity layers: the pose at the
 * dragon's origin is recorded when its submit starts, and the darts are submitted with the model,
 * in the model's pose.
 */
@Mixin(EnderDragonRenderer.class)
public abstract class EnderDragonRendererMixin {

    @Shadow @Final private EntityModel<EnderDragonRenderState> model;

    @Unique
    private static final String fwip$SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/EnderDragonRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";

    /** The reference origin: the pose before the dragon's own turn, scale and offset. */
    @Inject(method = fwip$SUBMIT, at = @At("HEAD"), require = 1)
    private void fwip$stuckOrigin(EnderDragonRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo ci) {
        DragonStuckDarts.origin(state, poseStack);
    }

    /** Right before the body model is submitted, in the same pose. */
    @Inject(
            method = fwip$SUBMIT,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIILnet/minecraft/client/renderer/texture/TextureAtlasSprite;I)V",
                    ordinal = 0),
            require = 1)
    private void fwip$stuckDarts(EnderDragonRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo ci) {
        DragonStuckDarts.submit(model, state, poseStack, collector);
    }
}
