package com.milelor.fwip.mixin.mind.client;

import com.milelor.fwip.client.mind.HudFade;

import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the survival HUD draws (hotbar, hearts, food, armor and the selected item's name) with
 * the HUD fade gate; each draw is cancelled when the gate refuses entry. Client-only.
 */
@Mixin(Hud.class)
abstract class HudFadeMixin {

    /**
     * require = 4 matches the four method names. Renaming or dropping one fails at load.
     */
    @Inject(
            method = {"extractItemHotbar", "extractHearts", "extractFood", "extractSelectedItemName"},
            at = @At("HEAD"), cancellable = true, require = 4)
    private void fwip$fadeEnter(CallbackInfo ci) {
        if (!HudFade.enter()) {
            ci.cancel();
        }
    }

    /**
     * Runs only if the HEAD handler did not cancel, which keeps enter and exit balanced.
     */
    @Inject(
            method = {"extractItemHotbar", "extractHearts", "extractFood", "extractSelectedItemName"},
            at = @At("RETURN"), require = 4)
    private void fwip$fadeExit(CallbackInfo ci) {
        HudFade.exit();
    }

    // extractArmor is static, so its handlers are static as well.
    @Inject(method = "extractArmor", at = @At("HEAD"), cancellable = true, require = 1)
    private static void fwip$fadeEnterArmor(CallbackInfo ci) {
        // Same pairing as the instance draws: a cancel here skips the exit below.
        if (!HudFade.enter()) {
            ci.cancel();
        }
    }

    /**
     * Must target the same method as the HEAD handler above, or the enter/exit counts drift apart.
     */
    @Inject(method = "extractArmor", at = @At("RETURN"), require = 1)
    private static void fwip$fadeExitArmor(CallbackInfo ci) {
        HudFade.exit();
    }
}
