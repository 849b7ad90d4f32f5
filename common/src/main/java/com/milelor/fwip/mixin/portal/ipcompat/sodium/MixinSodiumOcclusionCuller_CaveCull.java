/*
 * Lets a viewport switch off occlusion culling for a single findVisible call. At method entry the
 * viewport, cast to the IESodiumViewport duck, is asked for an optional override. A non-null
 * override is combined with Sodium's own flag through a reference to that argument.
 */
package com.milelor.fwip.mixin.portal.ipcompat.sodium;

import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.milelor.fwip.portal.ip.compat.sodium_compatibility.IESodiumViewport;

import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets a viewport override occlusion culling in Sodium's {@code findVisible}.
 */
@Mixin(value = OcclusionCuller.class, remap = false)
public class MixinSodiumOcclusionCuller_CaveCull {
    /**
     * ANDs the viewport's occlusion-culling override into the {@code useOcclusionCulling} argument through the Ref.
     */
    @Inject(method = "findVisible", at = @At("HEAD"))
    private void fwip$portalPassOcclusionCulling(CallbackInfo ci,
                                                 @Local(argsOnly = true) Viewport viewport,
                                                 @Local(argsOnly = true) LocalBooleanRef useOcclusionCulling) {
        @Nullable Boolean override = ((IESodiumViewport) viewport).ip_getUseOcclusionCullingOverride();
        // Null means there is no override, so the caller's flag passes through unchanged.
        if (override != null) {
            // The AND means an override can only turn culling off. An override of false forces
            // false, while true keeps the caller's value, so a caller false with an override of
            // true stays false.
            useOcclusionCulling.set(useOcclusionCulling.get() && override);
        }
    }
}
