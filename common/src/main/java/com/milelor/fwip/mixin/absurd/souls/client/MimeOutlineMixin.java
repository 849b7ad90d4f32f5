package com.milelor.fwip.mixin.absurd.souls.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.client.absurd.souls.MimeOutline;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Gives the hit-block outline of a mime block {@link MimeOutline}'s pulsing white; every other
 * block keeps the colour the renderer chose.
 */
@Mixin(LevelRenderer.class)
public abstract class MimeOutlineMixin {

    /** The outline colour is the only int argument. */
    @ModifyVariable(method = "renderHitOutline", at = @At("HEAD"), argsOnly = true, require = 1)
    private int fwip$mimeOutline(int colour, @Local(argsOnly = true) BlockPos pos) {
        return MimeOutline.colour(pos, colour);
    }
}
