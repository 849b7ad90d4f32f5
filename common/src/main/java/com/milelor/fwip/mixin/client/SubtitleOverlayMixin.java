package com.milelor.fwip.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.milelor.fwip.client.ExtraSubtitles;

import net.minecraft.client.gui.components.SubtitleOverlay;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands every subtitle a playing sound brings to {@link ExtraSubtitles#describe}, which lengthens
 * Fwip's subtitles when the extra-subtitles option is on and passes every other one through.
 */
@Mixin(SubtitleOverlay.class)
public abstract class SubtitleOverlayMixin {

    @ModifyExpressionValue(
            method = "onPlaySound",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/sounds/WeighedSoundEvents;getSubtitle()Lnet/minecraft/network/chat/Component;"),
            require = 1)
    private @Nullable Component fwip$extraSubtitle(@Nullable Component subtitle) {
        return ExtraSubtitles.describe(subtitle);
    }
}
