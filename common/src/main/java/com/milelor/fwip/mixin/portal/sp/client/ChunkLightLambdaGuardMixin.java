package com.milelor.fwip.mixin.portal.sp.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.portal.sp.SeamlessPortalsConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Guards the light-update runnable that {@code ClientPacketListener} queues in
 * {@code handleLevelChunkWithLight}.
 *
 * <p>The runnable is wrapped so that, when it is finally drained, it runs against the level and
 * level renderer that were active <em>at queue time</em> rather than whatever the listener field
 * happens to hold at drain time. A {@link NullPointerException} thrown inside the runnable is
 * logged and swallowed instead of propagating out of the drain.
 */
@Mixin(ClientPacketListener.class)
public abstract class ChunkLightLambdaGuardMixin {

    /**
     * This is the listener's level field. The guard reads it at queue time and may swap it
     * temporarily while the runnable runs.
     */
    @Shadow
    private ClientLevel level;

    /**
     * Replaces the queued runnable with a guarded wrapper built by {@link #fwip$guard}.
     */
    @WrapOperation(
            method = "handleLevelChunkWithLight",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;queueLightUpdate(Ljava/lang/Runnable;)V"
            ),
            require = 1
    )
    private void fwip$queueGuardedLightUpdate(
            final ClientLevel instance,
            final Runnable original,
            final Operation<Void> queue
    ) {
        // The guard is built here, at queue time, so it captures the level and renderer as they
        // are now, not as they are when the queue drains.
        queue.call(instance, fwip$guard(original));
    }

    /**
     * Capture the level and renderer active at call time and install them as the field values
     * for the duration of the runnable, restoring the previous values afterwards. On an NPE
     * inside the runnable (e.g. {@code this.level} null during a transitional state) the
     * runnable is skipped with a warning rather than crashing the drain.
     */
    @Unique
    private Runnable fwip$guard(final Runnable original) {
        // Captured outside the lambda. Reads of level inside the lambda see the field at drain
        // time, which is what the comparison below depends on.
        final ClientLevel capturedLevel = level;
        final Minecraft mc = Minecraft.getInstance();
        // The renderer comes from Minecraft, not from the listener. It is swapped in together with
        // the level so the two stay matched.
        final LevelRenderer capturedRenderer =
                ((MinecraftAccessorMixin) mc).fwip$getLevelRenderer();

        return () -> {
            if (capturedLevel == null) {
                // The captured level was null at queue time — there are no backing data on which this
                // runnable could operate. Skip.
                return;
            }

            final MinecraftAccessorMixin macc = (MinecraftAccessorMixin) mc;
            final ClientLevel currentLevel = level;
            // Swap only if the field has changed since queue time. When the same level is still
            // active, nothing is touched and savedRenderer stays null.
            final boolean redirect = capturedLevel != currentLevel;

            final LevelRenderer savedRenderer =
                    redirect ? macc.fwip$getLevelRenderer() : null;

            if (redirect) {
                // Level and renderer are installed together, so the runnable never sees the queued
                // level paired with the current renderer.
                level = capturedLevel;
                macc.fwip$setLevelRenderer(capturedRenderer);
            }

            // Only NullPointerException is caught. Any other exception still propagates, after the
            // finally block has restored both fields.
            try {
                original.run();
            } catch (final NullPointerException npe) {
                // The listener's level was null at drain time; the queued light update is abandoned.
                SeamlessPortalsConstants.LOGGER.warn(
                        "[SEAMLESS GUARD] NPE in queued light-update lambda (listener.level transient null during teleport): {}",
                        npe.getMessage());
            } finally {
                // Restores the values read at drain start. If the runnable itself reassigned level
                // or the renderer, that change is overwritten here.
                if (redirect) {
                    level = currentLevel;
                    macc.fwip$setLevelRenderer(savedRenderer);
                }
            }
        };
    }
}
