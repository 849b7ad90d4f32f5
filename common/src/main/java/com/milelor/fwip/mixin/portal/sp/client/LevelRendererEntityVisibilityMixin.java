package com.milelor.fwip.mixin.portal.sp.client;

import com.milelor.fwip.portal.ip.compat.sodium_compatibility.SodiumInterface;
import com.milelor.fwip.portal.ip.render.ImmPtlViewArea;
import com.milelor.fwip.portal.ip.render.SecondaryWorldRenderCore;
import com.milelor.fwip.portal.ip.teleportation.ClientTeleportationManager;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides {@code LevelRenderer.isSectionCompiledAndVisible} so entities in portal views are
 * shown.
 *
 * <ul>
 *   <li>During the same-dimension crossing grace window (and outside dest extraction), when the
 *       view area is an {@link ImmPtlViewArea}, the exact section at the position is looked up
 *       with {@code rawGet} and is visible if it has a compiled mesh.</li>
 *   <li>During dest extraction, with Sodium present every section is reported visible;
 *       otherwise the section at the position (via {@code rawGet} for an
 *       {@link ImmPtlViewArea}) is visible if it has a compiled mesh, and a missing view area
 *       reports {@code false}.</li>
 *   <li>In all other cases the vanilla method runs unchanged.</li>
 * </ul>
 */
@Mixin(LevelRenderer.class)
public class LevelRendererEntityVisibilityMixin {

    /**
     * HEAD with cancellable. Any setReturnValue call skips the vanilla method, and returning
     * without one falls through to vanilla.
     */
    @Inject(
            method = "isSectionCompiledAndVisible",
            at = @At("HEAD"),
            cancellable = true)
    private void fwip$showEntitiesInPortalView(
            BlockPos blockPos,
            long chunkFadeDuration,
            CallbackInfoReturnable<Boolean> cir) {
        // Grace window: decide by the exact section in the ImmPtl view area.
        if (!SecondaryWorldRenderCore.isDestExtracting
                && ClientTeleportationManager.isInSameDimCrossingGrace()) {
            // The cast through Object is needed because the compiler does not know this class
            // implements the accessor interface once the mixin is applied.
            ViewArea graceViewArea = ((LevelRendererAccessorMixin) (Object) this).fwip$getViewArea();
            // A plain ViewArea during grace falls through to the extraction check below, and to
            // vanilla when no extraction is running.
            if (graceViewArea instanceof ImmPtlViewArea ipViewArea) {
                // rawGet takes section coordinates. blockToSectionCoord shifts right by 4, so
                // block x = 17 gives section 1 and x = -1 gives section -1.
                SectionRenderDispatcher.RenderSection exact = ipViewArea.rawGet(
                        SectionPos.blockToSectionCoord(blockPos.getX()),
                        SectionPos.blockToSectionCoord(blockPos.getY()),
                        SectionPos.blockToSectionCoord(blockPos.getZ())
                );
                // The chunkFadeDuration argument is never consulted on this path. Only the
                // presence of a compiled mesh decides.
                cir.setReturnValue(exact != null && exact.getSectionMesh() != CompiledSectionMesh.UNCOMPILED);
                return;
            }
        }

        // Outside both grace and dest extraction, vanilla decides.
        if (!SecondaryWorldRenderCore.isDestExtracting) {
            return;
        }

        // With Sodium present every section counts as visible during dest extraction.
        if (SodiumInterface.invoker.isSodiumPresent()) {
            // This check comes before the view-area lookup, so with Sodium present even a missing
            // view area reports true.
            cir.setReturnValue(true);
            return;
        }

        ViewArea viewArea = ((LevelRendererAccessorMixin) (Object) this).fwip$getViewArea();
        if (viewArea == null) {
            cir.setReturnValue(false);
            return;
        }

        // For view areas that are not ImmPtlViewArea, the lookup uses their own block-position
        // method.
        SectionRenderDispatcher.RenderSection section = viewArea instanceof ImmPtlViewArea ipViewArea
                ? ipViewArea.rawGet(
                        SectionPos.blockToSectionCoord(blockPos.getX()),
                        SectionPos.blockToSectionCoord(blockPos.getY()),
                        SectionPos.blockToSectionCoord(blockPos.getZ())
                )
                : viewArea.getRenderSectionAt(blockPos);
        boolean verdict = section != null && section.getSectionMesh() != CompiledSectionMesh.UNCOMPILED;
        cir.setReturnValue(verdict);
    }
}
