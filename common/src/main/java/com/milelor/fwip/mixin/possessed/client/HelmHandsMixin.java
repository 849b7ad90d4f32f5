/*
 * Cancels the first-person hands and held-items pass at its head while HelmClient.handsOnWheel()
 * returns true, so neither hands nor items are submitted to the collector for that frame.
 */
package com.milelor.fwip.mixin.possessed.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.absurd.possessed.HelmClient;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the first-person hands/item pass while
 * {@link com.milelor.fwip.client.absurd.possessed.HelmClient#handsOnWheel} is true.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class HelmHandsMixin {
    /**
     * The check runs on every call, so hands and items come back on the first frame after
     * handsOnWheel() turns false.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$handsOnTheWheel(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector, PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state, CallbackInfo ci) {
        if (HelmClient.handsOnWheel()) ci.cancel();
    }
}
