package com.milelor.fwip.mixin.mind.client;

import com.milelor.fwip.client.mind.HudFade;

import net.minecraft.client.gui.contextualbar.ExperienceBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the XP bar's background and render-state draws with the HUD fade gate; each draw is
 * cancelled when the gate refuses entry. Client-only.
 */
@Mixin(ExperienceBar.class)
abstract class ExperienceBarFadeMixin {

    /**
     * require = 2 means both named methods must be found, one injection each.
     */
    @Inject(method = {"extractBackground", "extractRenderState"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void fwip$fadeEnter(CallbackInfo ci) {
        if (!HudFade.enter()) {
            ci.cancel();
        }
    }

    /**
     * Skipped for a cancelled draw, so each exit matches an enter that returned true.
     */
    @Inject(method = {"extractBackground", "extractRenderState"}, at = @At("RETURN"), require = 2)
    private void fwip$fadeExit(CallbackInfo ci) {
        HudFade.exit();
    }
}
