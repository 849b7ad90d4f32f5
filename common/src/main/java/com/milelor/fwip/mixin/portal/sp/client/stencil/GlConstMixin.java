/*
 * Turns every D32_FLOAT depth texture into a combined depth-stencil texture by overriding three GL
 * lookups at their head: the internal format, the external format and the pixel type. Any other
 * format falls through to the original methods unchanged.
 */
package com.milelor.fwip.mixin.portal.sp.client.stencil;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlConst;
import com.milelor.fwip.portal.sp.SeamlessPortalsConstants;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({GlConst.class})
public abstract class GlConstMixin {
    // Static and never reset, so the format-change message is logged once per run, on the first
    // D32_FLOAT internal-format lookup.
    @Unique
    private static boolean fwip$logged = false;

    // These three overrides must change together, so that the internal format, the external format
    // and the type handed to GL all describe the same depth-stencil layout.
    @Inject(method = "toGlInternalId", at = @At("HEAD"), cancellable = true)
    private static void fwip$changeDepthFormat(GpuFormat format, CallbackInfoReturnable<Integer> cir) {
        if (format == GpuFormat.D32_FLOAT) {
            // GL_DEPTH24_STENCIL8 (0x88F0)
            cir.setReturnValue(0x88F0);
            if (!fwip$logged) {
                SeamlessPortalsConstants.LOGGER.info("[SEAMLESS STENCIL] Changed depth format: DEPTH32F -> DEPTH24_STENCIL8");
                fwip$logged = true;
            }
        }
    }

    @Inject(method = "toGlExternalId", at = @At("HEAD"), cancellable = true)
    private static void fwip$changeDepthExternalFormat(GpuFormat format, CallbackInfoReturnable<Integer> cir) {
        if (format == GpuFormat.D32_FLOAT) {
            // GL_DEPTH_STENCIL (0x84F9)
            cir.setReturnValue(0x84F9);
        }
    }

    @Inject(method = "toGlType", at = @At("HEAD"), cancellable = true)
    private static void fwip$changeDepthType(GpuFormat format, CallbackInfoReturnable<Integer> cir) {
        if (format == GpuFormat.D32_FLOAT) {
            // GL_UNSIGNED_INT_24_8 (0x84FA)
            cir.setReturnValue(0x84FA);
        }
    }

}
