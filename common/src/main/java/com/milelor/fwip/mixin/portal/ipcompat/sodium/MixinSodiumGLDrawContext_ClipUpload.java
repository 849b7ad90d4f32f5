package com.milelor.fwip.mixin.portal.ipcompat.sodium;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisInterface;
import com.milelor.fwip.portal.sp.render.ClipUniformLocationCache;
import com.milelor.fwip.portal.sp.render.FrontClipping;
import com.milelor.fwip.portal.sp.render.FullPipelineClipState;

import net.caffeinemc.mods.sodium.client.gpu.device.context.GLDrawContext;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Uploads the portal clip plane ({@code fwip_portal_ClipPlane}) into the program bound by Sodium's
 * {@link GLDrawContext}, and keeps {@code GL_CLIP_DISTANCE0} off for programs without that uniform.
 */
@Mixin(value = GLDrawContext.class, remap = false)
public abstract class MixinSodiumGLDrawContext_ClipUpload {

    /**
     * Set when {@code GL_CLIP_DISTANCE0} was disabled because the bound program has no clip-plane uniform.
     * Cleared at the next {@code setContext} or at {@code endDraw}, which re-enable the clip distance if clipping
     * is still armed.
     */
    @Unique
    private boolean fwip$clipDistance0Suppressed = false;

    /**
     * Uploads the clip plane after {@code setContext}. The uniform location is cached per program id in
     * {@link ClipUniformLocationCache}, so it is only queried once per program.
     */
    @Inject(
            method = "setContext",
            at = @At("RETURN"),
            remap = false
    )
    private void fwip$uploadClipPlaneOnSetContext(RenderPass pass, RenderPipeline pipeline, CallbackInfo ci) {
        boolean overrideArmed = FullPipelineClipState.isArmed();
        // Clipping is armed either by front clipping or by the full-pipeline override
        boolean clipArmed = overrideArmed || FrontClipping.capture().enabled;

        // A suppression from the previous setContext is undone first, so the disable lasts for one
        // program only. It is re-enabled only if clipping is still armed.
        if (fwip$clipDistance0Suppressed) {
            fwip$clipDistance0Suppressed = false;
            if (clipArmed) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            }
        }

        int programId = GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // Zero means no program is bound, so there is nothing to upload into and no suppression is
        // recorded.
        if (programId <= 0) return;
        Integer cached = ClipUniformLocationCache.get(programId);
        int loc;
        // A missing uniform is cached too, as a negative location, so programs without the uniform
        // are not queried again.
        if (cached == null) {
            loc = GlStateManager._glGetUniformLocation(programId, "fwip_portal_ClipPlane");
            ClipUniformLocationCache.put(programId, loc);
        } else {
            loc = cached;
        }
        if (loc >= 0) {
            // Shadow-map passes must not be clipped: when the fix is active, upload the plane (0,0,0,1),
            // which passes everywhere, and count the suppression.
            if (clipArmed && IrisInterface.invoker.isRenderingShadowMap()) {
                // The plane (0,0,0,1) gives every vertex (x,y,z,1) a clip distance of exactly 1,
                // which is positive, so nothing is clipped.
                if (IPGlobal.isShadowScopeClipFixActive()) {
                    GL20.glUniform4f(loc, 0f, 0f, 0f, 1f);
                    IPGlobal.shadowScopeClipSuppressedCount++;
                    return;
                }
                // Without the fix, a shadow pass still receives the real plane below; it is only
                // counted.
                IPGlobal.shadowScopeClipArmedUploadCount++;
            }
            if (overrideArmed) {
                GL20.glUniform4f(
                        loc,
                        FullPipelineClipState.getPlaneX(),
                        FullPipelineClipState.getPlaneY(),
                        FullPipelineClipState.getPlaneZ(),
                        FullPipelineClipState.getPlaneW()
                );
                // Only the override path enables GL_CLIP_DISTANCE0 here. With front clipping, the
                // plane is uploaded and the enable state is left as it is.
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            } else {
                GL20.glUniform4f(
                        loc,
                        FrontClipping.getPlaneX(),
                        FrontClipping.getPlaneY(),
                        FrontClipping.getPlaneZ(),
                        FrontClipping.getPlaneW()
                );
            }
        } else {
            // The program has no clip-plane uniform, so its clip distance would be unset: keep
            // GL_CLIP_DISTANCE0 disabled until the next setContext or endDraw.
            if (clipArmed) {
                GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
                fwip$clipDistance0Suppressed = true;
            }
        }
    }

    /**
     * Restores {@code GL_CLIP_DISTANCE0} at the end of the draw if it was suppressed in {@code setContext}.
     */
    @Inject(
            method = "endDraw",
            at = @At("HEAD"),
            remap = false
    )
    private void fwip$restoreClipEnableOnEndDraw(CallbackInfo ci) {
        if (fwip$clipDistance0Suppressed) {
            fwip$clipDistance0Suppressed = false;
            // Only re-enable when clipping or the override is still armed
            if (FullPipelineClipState.isArmed()
                    || FrontClipping.capture().enabled) {
                GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
            }
        }
    }

}
