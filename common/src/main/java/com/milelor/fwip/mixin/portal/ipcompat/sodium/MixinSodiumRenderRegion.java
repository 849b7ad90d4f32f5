/*
 * Gives each Sodium render region its own chunk render lists and cached draw batches for each
 * portal layer, so portal views and the main view do not share them. While PortalRendering reports
 * a portal pass, getRenderList and getCachedBatch are answered from lists indexed by
 * PortalScopeKey.index(), and each slot is built on first use. Sodium's clear, buffer-change,
 * update and delete hooks are mirrored onto the layer batches. Shadow-scope isolation spares slots
 * by their parity, levers in IPGlobal switch clears off, and counters record each outcome.
 */
package com.milelor.fwip.mixin.portal.ipcompat.sodium;

import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisInterface;
import com.milelor.fwip.portal.ip.compat.sodium_compatibility.IPPortalLayerBatchClearable;
import com.milelor.fwip.portal.ip.compat.sodium_compatibility.PortalScopeKey;
import com.milelor.fwip.portal.ip.render.context_management.PortalRendering;
import com.milelor.fwip.portal.misc.Helper;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderRegion.class, remap = false)
public abstract class MixinSodiumRenderRegion implements IPPortalLayerBatchClearable {

    @Shadow
    @Final
    private ChunkRenderList renderList;
    /**
     * Indexed by portal layer. It stays null until the first getRenderList call made during portal
     * rendering.
     */
    @Unique
    @Nullable
    private ObjectArrayList<ChunkRenderList> fwip$chunkRenderListsForPortalRendering = null;
    /**
     * Holds one map from terrain pass to batch for each portal layer. It is null until the first
     * redirected getCachedBatch call and is set back to null by delete.
     */
    @Unique
    @Nullable
    private ObjectArrayList<Map<TerrainRenderPass, MultiDrawBatch>> fwip$cachedBatchesForPortalRendering = null;

    @Inject(method = "getRenderList", at = @At("HEAD"), cancellable = true)
    private void fwip$renderListPerPortalLayer(CallbackInfoReturnable<ChunkRenderList> cir) {
        // Only redirect chunk render list access while rendering a portal view
        if (!PortalRendering.isRendering()) return;

        // Created lazily, so regions never drawn in a portal view carry no per-layer lists.
        if (fwip$chunkRenderListsForPortalRendering == null) {
            fwip$chunkRenderListsForPortalRendering = new ObjectArrayList<>();
        }

        // The layer index picks the slot. The supplier builds a list bound to this region for any
        // slot that has none yet, so each layer keeps its own list across calls.
        int index = PortalScopeKey.index();
        ChunkRenderList layerList = Helper.arrayListComputeIfAbsent(fwip$chunkRenderListsForPortalRendering, index, () -> new ChunkRenderList((RenderRegion) (Object) this));
        // Setting the return value cancels the original method, so during a portal pass the
        // region's own render list is never returned.
        cir.setReturnValue(layerList);
    }

    /**
     * Both conditions must hold. With batch isolation off, portal passes fall through to Sodium's
     * shared cached batches.
     */
    @Inject(method = "getCachedBatch", at = @At("HEAD"), cancellable = true)
    private void fwip$getCachedBatch(TerrainRenderPass pass, CallbackInfoReturnable<MultiDrawBatch> cir) {
        // Route batch access into a per-portal-layer cached-batch bank while rendering a portal view
        if (!IPGlobal.isPortalBatchIsolationActive() || !PortalRendering.isRendering()) return;

        if (fwip$cachedBatchesForPortalRendering == null) {
            fwip$cachedBatchesForPortalRendering = new ObjectArrayList<>();
        }

        int index = PortalScopeKey.index();
        Map<TerrainRenderPass, MultiDrawBatch> layerMap = Helper.arrayListComputeIfAbsent(fwip$cachedBatchesForPortalRendering, index, HashMap::new);

        MultiDrawBatch batch = layerMap.get(pass);
        boolean created = false;
        // A missing batch is made once for each pass and layer and then stored, so later calls for
        // the same pair get the same object.
        if (batch == null) {
            batch = MultiDrawBatch.newBatch(ModelQuadFacing.COUNT * 256 + 1);
            layerMap.put(pass, batch);
            created = true;
        }
        // Counts every redirected call, whether the batch was found or just created.
        IPGlobal.portalBatchIsolationRedirectCount++;
        cir.setReturnValue(batch);
    }

    @Inject(method = "clearAllCachedBatches", at = @At("RETURN"))
    private void fwip$clearAllCachedBatches(CallbackInfo ci) {
        // Null means every pass, but the scope check still decides which slots are cleared.
        fwip$clearLayerBatchesOfCurrentScope(null);
    }

    /**
     * Clears the per-layer cached batches for the given pass, or for every pass when {@code pass} is null.
     * With shadow-scope isolation active, slots of the other scope (odd slots are the shadow-map scope) are
     * spared unless the scoped-clear lever is disabled.
     */
    @Unique
    private void fwip$clearLayerBatchesOfCurrentScope(@Nullable TerrainRenderPass pass) {
        if (fwip$cachedBatchesForPortalRendering == null) return;

        boolean scopeIsolationActive = IPGlobal.isShadowScopeIsolationActive();
        // Sparing needs isolation on and the scoped-clear-disabled lever off. With isolation off,
        // nothing is ever spared.
        boolean sodiumScopedClearLeverActive = scopeIsolationActive && !IPGlobal.SODIUM_SCOPED_LIST_CLEAR_DISABLED_LEVER;

        // The current scope parity is 1 while rendering the shadow map, 0 otherwise
        int currentScopeParity = (scopeIsolationActive && IrisInterface.invoker.isRenderingShadowMap()) ? 1 : 0;

        ObjectArrayList<Map<TerrainRenderPass, MultiDrawBatch>> layers = fwip$cachedBatchesForPortalRendering;
        for (int slot = 0; slot < layers.size(); slot++) {
            Map<TerrainRenderPass, MultiDrawBatch> layerMap = layers.get(slot);
            if (layerMap == null) continue;
            // With isolation on and no shadow map rendering, the parity is 0. Slots 0 and 2 then
            // belong to this scope and are cleared, while slots 1 and 3 belong to the other scope.
            boolean isOtherScopeSlot = scopeIsolationActive && ((slot & 1) != currentScopeParity);
            // A given pass touches only that pass's batch in each slot, and slots without it are
            // skipped.
            if (pass != null) {
                MultiDrawBatch batch = layerMap.get(pass);
                if (batch == null) continue;
                fwip$clearOrSpare(batch, isOtherScopeSlot, sodiumScopedClearLeverActive);
            } else {
                for (MultiDrawBatch batch : layerMap.values()) {
                    fwip$clearOrSpare(batch, isOtherScopeSlot, sodiumScopedClearLeverActive);
                }
            }
        }
    }

    /**
     * Only filled other-scope batches are counted. An empty one is still cleared or spared, but it
     * is not counted.
     */
    @Unique
    private void fwip$clearOrSpare(MultiDrawBatch batch, boolean isOtherScopeSlot, boolean sparingLeverOn) {
        // Count filled other-scope batches, whether they are spared or wiped
        if (isOtherScopeSlot && batch.isFilled) {
            if (sparingLeverOn) {
                IPGlobal.sodiumOtherScopeLayerBatchesSparedCount++;
            } else {
                IPGlobal.sodiumOtherScopeLayerBatchesWipedCount++;
            }
        }
        // Spare the other-scope batch only while the scoped clear is active
        if (isOtherScopeSlot && sparingLeverOn) {
            return;
        }
        // Reached for own-scope batches, and for every batch when the lever is off or isolation is
        // inactive.
        batch.clear();
    }

    /**
     * Runs after Sodium clears its own batch for the pass and applies the same scoped clear to
     * that pass in every layer.
     */
    @Inject(method = "clearCachedBatchFor", at = @At("RETURN"))
    private void fwip$clearCachedBatchFor(TerrainRenderPass pass, CallbackInfo ci) {
        fwip$clearLayerBatchesOfCurrentScope(pass);
    }

    /**
     * Clears the filled per-layer batches for the given pass, or for every pass when {@code pass} is null,
     * after the region's buffers changed. With the arena-clear lever disabled the batches are left as they are
     * and only counted.
     */
    @Unique
    private void fwip$invalidateLayerBatches(@Nullable TerrainRenderPass pass) {
        if (fwip$cachedBatchesForPortalRendering == null) return;
        // Unlike the scoped clear, this ignores slot parity and treats every slot alike. Only the
        // lever decides whether filled batches are cleared.
        final boolean pureNoopClearLeverOn = IPGlobal.SODIUM_ARENA_BATCH_CLEAR_DISABLED_LEVER;

        ObjectListIterator<Map<TerrainRenderPass, MultiDrawBatch>> slotIt = fwip$cachedBatchesForPortalRendering.iterator();
        while (slotIt.hasNext()) {
            Map<TerrainRenderPass, MultiDrawBatch> layerMap = slotIt.next();
            if (layerMap == null) continue;
            if (pass != null) {
                MultiDrawBatch batch = layerMap.get(pass);
                // Empty batches need nothing, so they are neither cleared nor counted.
                if (batch != null && batch.isFilled) {
                    if (pureNoopClearLeverOn) {
                        // The stale filled batch stays; only count it
                        IPGlobal.sodiumArenaLayerBatchesLeftStaleCount++;
                    } else {
                        IPGlobal.sodiumArenaLayerBatchesClearedCount++;
                        batch.clear();
                    }
                }
            } else {
                for (MultiDrawBatch batch : layerMap.values()) {
                    if (batch.isFilled) {
                        if (pureNoopClearLeverOn) {
                            IPGlobal.sodiumArenaLayerBatchesLeftStaleCount++;
                        } else {
                            IPGlobal.sodiumArenaLayerBatchesClearedCount++;
                            batch.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any geometry buffer or segment change invalidates the layer batches of every pass.
     */
    @Inject(method = {"onGeometryBufferChange", "onGeometrySegmentChange"}, at = @At("RETURN"))
    private void fwip$clearLayerBatchesAfterGeometryMoved(CallbackInfo ci) {
        fwip$invalidateLayerBatches(null);
    }

    /**
     * Invalidates the layer batches right after {@code update} assigns the region's {@code resources} field.
     */
    @Inject(method = "update", at = @At(value = "FIELD", target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/region/RenderRegion;resources:Lnet/caffeinemc/mods/sodium/client/render/chunk/region/RenderRegion$DeviceResources;", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void fwip$clearLayerBatchesAfterResourcesDeleted(CallbackInfo ci) {
        // Runs immediately after the field write, before the rest of update continues.
        fwip$invalidateLayerBatches(null);
    }

    @Inject(method = {"onIndexBufferChange", "onIndexSegmentChange"}, at = @At("RETURN"))
    private void fwip$clearLayerBatchesAfterIndexMoved(CallbackInfo ci) {
        // Index changes invalidate only the translucent pass's batches, and the other passes'
        // layer batches are kept.
        fwip$invalidateLayerBatches(DefaultTerrainRenderPasses.TRANSLUCENT);
    }

    @Inject(method = "delete", at = @At("RETURN"))
    private void fwip$delete(CallbackInfo ci) {
        if (fwip$cachedBatchesForPortalRendering == null) {
            return;
        }
        // Every batch in every slot is deleted, regardless of scope or lever.
        ObjectListIterator<Map<TerrainRenderPass, MultiDrawBatch>> slotIt = fwip$cachedBatchesForPortalRendering.iterator();
        while (slotIt.hasNext()) {
            Map<TerrainRenderPass, MultiDrawBatch> layerMap = slotIt.next();
            if (layerMap == null) continue;
            for (MultiDrawBatch batch : layerMap.values()) {
                batch.delete();
            }
        }
        // Dropping the list means a later redirected call starts again with new, empty maps.
        fwip$cachedBatchesForPortalRendering = null;
    }

    @Override
    public void ip_clearPortalLayerBatches() {
        // Clears every batch in every slot, filled or empty, ignoring parity and levers. This
        // happens only while shadow-scope isolation is active and after a batch list exists.
        if (fwip$cachedBatchesForPortalRendering == null) return;
        // Only clears while shadow-scope isolation is active
        if (!IPGlobal.isShadowScopeIsolationActive()) return;
        for (Map<TerrainRenderPass, MultiDrawBatch> layerMap : fwip$cachedBatchesForPortalRendering) {
            if (layerMap != null) {
                for (MultiDrawBatch batch : layerMap.values()) {
                    batch.clear();
                }
            }
        }
    }
}
