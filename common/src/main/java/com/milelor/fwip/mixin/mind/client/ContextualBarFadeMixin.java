package com.milelor.fwip.mixin.mind.client;

import com.milelor.fwip.client.mind.HudFade;

import net.minecraft.client.gui.contextualbar.ContextualBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the experience level draw with the HUD fade gate; the draw is cancelled when the gate
 * refuses entry. Client-only.
 */
@Mixin(ContextualBar.class)
interface ContextualBarFadeMixin {

    /**
     * A cancel at HEAD returns before the RETURN handler, so exit runs only after an enter that
     * returned true.
     */
    @Inject(method = "extractExperienceLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private static void fwip$fadeEnter(CallbackInfo ci) {
        if (!HudFade.enter()) {
            ci.cancel();
        }
    }

    /**
     * require = 1 makes loading fail if this method cannot be found.
     */
    @Inject(method = "extractExperienceLevel", at = @At("RETURN"), require = 1)
    private static void fwip$fadeExit(CallbackInfo ci) {
        HudFade.exit();
    }
}
