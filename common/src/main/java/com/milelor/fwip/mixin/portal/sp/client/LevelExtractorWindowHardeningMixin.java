package com.milelor.fwip.mixin.portal.sp.client;

import com.milelor.fwip.portal.ip.render.SecondaryWorldRenderCore;
import com.milelor.fwip.portal.misc.Helper;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Window-promotion hardening on {@link LevelExtractor}.
 *
 * <p>During {@code extract}, the promoted window of the current level is pre-resolved via
 * {@link SecondaryWorldRenderCore#preResolvePromotedWindow} before the chunk cache flips its
 * update-tracking sets.
 *
 * <p>{@link #fwip$assertNoMidLifeReArm}: a {@code setLevel} call with the same
 * {@code ClientLevel} is unexpected, so it is reported loudly (once) together with the call
 * site.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorWindowHardeningMixin {
    /**
     * Read at HEAD of setLevel, so it still holds the previous level when compared with the new
     * one.
     */
    @Shadow
    private ClientLevel level;

    /**
     * Static, so the warning fires at most once per class load across all extractors, not once per
     * instance. Nothing resets it.
     */
    private static boolean fwip$reArmWarned = false;

    /**
     * Injected just before flipUpdateTrackingSets, so the window is resolved against the tracking
     * sets as they were before the flip.
     */
    @Inject(
            method = "extract",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;flipUpdateTrackingSets()V")
    )
    private void fwip$resolveWindowAtCapture(final CallbackInfo ci) {
        // Skipped while the extractor has no level set.
        if (this.level != null) {
            SecondaryWorldRenderCore.preResolvePromotedWindow(this.level);
        }
    }

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void fwip$assertNoMidLifeReArm(final ClientLevel newLevel, final CallbackInfo ci) {
        // A re-arm against the same ClientLevel resets the level render data, which the
        // accumulated window cannot fully re-seed; log it once with the call site.
        if (newLevel != null && newLevel == this.level && !fwip$reArmWarned) {
            // The flag is set before logging, so later same-level calls print nothing more.
            fwip$reArmWarned = true;
            Helper.err("[LevelExtractor hardening] setLevel re-armed with the SAME ClientLevel \u2014 "
                    + "shouldResetLevelRenderData will clear loadedChunks and the accumulated window "
                    + "CANNOT fully re-seed it (the S14 round-7 \u00a70b-4 landmine). The caller needs a "
                    + "wholesale re-seed.");
            // The Throwable exists only to print the caller's stack. It is never thrown, and
            // setLevel continues normally.
            new Throwable("re-arm call site").printStackTrace();
        }
    }
}
