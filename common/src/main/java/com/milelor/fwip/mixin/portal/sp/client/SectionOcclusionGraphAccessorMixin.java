/*
 * Exposes private fields of SectionOcclusionGraph through Mixin accessors, so other code can read
 * the graph's pending full update, its frustum-update flag, its loaded chunk keys, its last
 * recorded camera position and its view area. The AtomicBoolean and LongOpenHashSet getters return
 * the graph's own objects, so changes made through them change the graph.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for internal state of {@link SectionOcclusionGraph}.
 */
@Mixin(SectionOcclusionGraph.class)
public interface SectionOcclusionGraphAccessorMixin {
    /**
     * May return null, as may the view area getter, so callers must check before use.
     */
    @Accessor("fullUpdateTask")
    @Nullable Future<?> fwip$getFullUpdateTask();

    @Accessor("needsFrustumUpdate")
    AtomicBoolean fwip$getNeedsFrustumUpdate();

    @Accessor("loadedChunks")
    LongOpenHashSet fwip$getLoadedChunks();

    // Camera position the graph last recorded.
    @Accessor("prevCamX")
    double fwip$getPrevCamX();

    @Accessor("prevCamY")
    double fwip$getPrevCamY();

    @Accessor("prevCamZ")
    double fwip$getPrevCamZ();

    // The ViewArea the graph currently holds.
    @Accessor("viewArea")
    @Nullable ViewArea fwip$getViewArea();
}
