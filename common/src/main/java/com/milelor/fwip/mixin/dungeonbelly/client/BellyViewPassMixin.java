package com.milelor.fwip.mixin.dungeonbelly.client;

import com.milelor.fwip.client.absurd.dungeonbelly.BellyViews;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the belly views once per frame, at the head of the level render.
 */
@Mixin(GameRenderer.class)
abstract class BellyViewPassMixin {

    /**
     * Runs at HEAD of renderLevel, before the main world draw; require = 1 fails loading if
     * renderLevel is absent.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"), require = 1)
    private void fwip$bellyViews(CallbackInfo ci) {
        BellyViews.renderAll();
    }
}
