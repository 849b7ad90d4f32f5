package com.milelor.fwip.mixin.possessed.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.milelor.fwip.client.absurd.possessed.HelmClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * "Hands on the wheel": the local player's hands also count as busy whenever
 * {@link HelmClient#handsBusy()} says so.
 */
@Mixin(LocalPlayer.class)
public abstract class HelmHandsBusyMixin {
    @ModifyReturnValue(method = "isHandsBusy", at = @At("RETURN"), require = 1)
    private boolean fwip$handsOnTheWheel(boolean busy) {
        // OR-ed with vanilla, so this can only mark hands busy, never free them.
        return busy || HelmClient.handsBusy();
    }
}
