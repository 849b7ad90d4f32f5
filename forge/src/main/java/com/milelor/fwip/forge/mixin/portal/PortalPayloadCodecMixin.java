package com.milelor.fwip.forge.mixin.portal;

import com.milelor.fwip.forge.portal.ForgePortalPlatformHelper;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the custom-payload codec lookup return the portal payload codecs kept by
 * {@link ForgePortalPlatformHelper} before falling back to the normal lookup.
 */
@Mixin(targets = "net.minecraft.network.protocol.common.custom.CustomPacketPayload$1")
public abstract class PortalPayloadCodecMixin {
    /**
     * require = 1 and allow = 1 make this inject at exactly one point; if the target method is not
     * matched, the mixin fails instead of silently doing nothing.
     */
    @Inject(method = "findCodec", at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private void fwip$findPortalPayloadCodec(final Identifier id, final CallbackInfoReturnable<StreamCodec<?, ?>> cir) {
        // A non-null codec from the helper replaces the lookup's result. On null the callback is
        // left alone, so the normal lookup runs as usual.
        final StreamCodec<?, ?> codec = ForgePortalPlatformHelper.findCodec(id);
        if (codec != null) {
            cir.setReturnValue(codec);
        }
    }
}
