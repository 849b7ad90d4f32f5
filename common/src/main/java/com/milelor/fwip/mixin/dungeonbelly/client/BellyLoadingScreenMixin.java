package com.milelor.fwip.mixin.dungeonbelly.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.client.absurd.dungeonbelly.BellyTransitClient;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The level-loading screen of a move into or out of the belly is skipped when the transit asked for it
 * ({@link BellyTransitClient#takeSkip()}): the transit animation stands in for it.
 */
@Mixin(ClientPacketListener.class)
abstract class BellyLoadingScreenMixin {

    /** Only the screen is skipped; the flag is taken at every level-loading screen, so it is one-shot. */
    @WrapOperation(method = "startWaitingForNewLevel",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/gui/Gui;setScreen(Lnet/minecraft/client/gui/screens/Screen;)V"),
            require = 1)
    private void fwip$skipForTransit(Gui gui, Screen screen, Operation<Void> original) {
        if (!BellyTransitClient.takeSkip()) original.call(gui, screen);
    }
}
