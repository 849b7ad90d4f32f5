package com.milelor.fwip.mixin.portal.ipcompat.iris;

import com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisHandSeamDepthBracket;
import com.milelor.fwip.portal.ip.render.IrisCompatPaste;

import net.irisshaders.iris.pathways.HandRenderer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the end of {@code GlCommandEncoder#setupDraw} to let {@link IrisHandSeamDepthBracket} latch the draw state
 * of Iris's hand pass and to report the depth function of paste-stamp draws to {@link IrisCompatPaste}.
 * The injection is optional ({@code require = 0}).
 */
@Mixin(targets = "com/mojang/renderpearl/backend/opengl/GlCommandEncoder")
public class MixinIrisHandDrawState_GlCommandEncoder {

    @Inject(method = "setupDraw(Lcom/mojang/renderpearl/backend/opengl/GlRenderPass;)V", at = @At("RETURN"), require = 0)
    private void fwip$handDrawStateDump(CallbackInfo ci) {
        // Only draws issued while Iris's hand renderer is active, and not while a paste stamp is drawing
        if (IrisHandSeamDepthBracket.isArmedNow() && !IrisCompatPaste.STAMP_DRAWING) {
            // Any failure while reading Iris's hand renderer is swallowed so the game's own draw
            // setup never fails because of this hook.
            try {
                HandRenderer handRenderer = HandRenderer.INSTANCE;
                // Both checks are needed: the bracket may be armed while the hand renderer is
                // absent or inactive.
                if (handRenderer != null && handRenderer.isActive()) {
                    IrisHandSeamDepthBracket.onHandDrawSetup();
                }
            } catch (Throwable ignored) {
            }
        }

        if (IrisCompatPaste.STAMP_DRAWING) {
            try {
                // The hook runs at RETURN, so the depth function read here is the one setupDraw
                // just applied for this stamp draw.
                IrisCompatPaste.onStampDrawSetup(GL11.glGetInteger(GL11.GL_DEPTH_FUNC));
            } catch (Throwable ignored) {
            }
        }
    }

}
