package com.milelor.fwip.mixin.portal.sp.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.render.SecondaryWorldRenderCore;
import com.milelor.fwip.portal.misc.Helper;
import com.milelor.fwip.portal.sp.client.PortalParticleClip;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticleGroupRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Source-side behind-portal particle cull.
 *
 * <p>When {@link IPGlobal#isSourceParticleCullActive()} is on, particles that pass the natural
 * {@link Frustum#pointInFrustum(double, double, double)} test are additionally dropped if they sit
 * behind a portal as seen from the current camera. The camera is stashed on head and cleared on
 * return so the {@code @WrapOperation} can run the portal test against the camera used for
 * culling. Nothing is filtered while {@link SecondaryWorldRenderCore#isDestExtracting} is set.
 */
@Mixin(QuadParticleGroup.class)
public abstract class QuadParticleGroupMixin {
    /**
     * Camera of the extract call currently in progress, or {@code null} outside of it.
     */
    @Unique
    private static Camera fwip$currentCamera;

    /**
     * The head and return hooks bracket the extract so the wrap below tests against this call's
     * camera. If the method throws, the clear is skipped and the old camera stays until the next
     * extract replaces it.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 1)
    private void fwip$captureCameraForCull(Frustum frustum, Camera camera, float partialTickTime,
                                           CallbackInfoReturnable<ParticleGroupRenderState> cir) {
        fwip$currentCamera = camera;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"), require = 1)
    private void fwip$clearCameraAfterExtract(Frustum frustum, Camera camera, float partialTickTime,
                                              CallbackInfoReturnable<ParticleGroupRenderState> cir) {
        fwip$currentCamera = null;
    }

    @WrapOperation(method = "extractRenderState",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/culling/Frustum;pointInFrustum(DDD)Z"),
        require = 1)
    private boolean fwip$cullBehindPortal(Frustum frustum, double x, double y, double z,
                                          Operation<Boolean> original) {
        // With the cull off this is exactly the vanilla frustum test.
        if (!IPGlobal.isSourceParticleCullActive()) {
            return original.call(frustum, x, y, z);
        }
        // The frustum test runs first, so the portal test only runs on points that would otherwise
        // be drawn.
        if (!original.call(frustum, x, y, z)) return false;
        // Skip the filter during a dest-pov extract.
        if (SecondaryWorldRenderCore.isDestExtracting) return true;
        // Without a captured camera the portal test cannot run, so the particle is kept.
        if (fwip$currentCamera == null) return true;
        if (PortalParticleClip.isPositionBehindPortal(x, y, z, fwip$currentCamera)) {
            // Counts every culled particle on every extract. It is never reset here.
            IPGlobal.sourceParticleCullCount++;
            // Logs once per run, on the first cull, to show the path is live.
            if (!fwip$cullLivenessLogged) {
                fwip$cullLivenessLogged = true;
                Helper.log("[sourceParticleCull] ACTIVE: first behind-portal source particle culled");
            }
            return false;
        }
        return true;
    }

    /**
     * Set by the first cull and never cleared, so the liveness line appears once per run.
     */
    @Unique
    private static boolean fwip$cullLivenessLogged;
}
