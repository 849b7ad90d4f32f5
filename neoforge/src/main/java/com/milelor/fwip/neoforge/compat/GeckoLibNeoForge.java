/*
 * Adds the shared FwipGeoLayer to GeckoLib renderers through two NeoForge event listeners: one for
 * ordinary GeckoLib entities and one for replaced (vanilla-entity) renderers. A new layer is built
 * for each renderer when its layers are compiled.
 */
package com.milelor.fwip.neoforge.compat;

import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.event.replacedentity.CompileReplacedEntityRenderLayersEvent;
import com.geckolib.renderer.base.GeoRenderer;
import com.milelor.fwip.compat.geckolib.FwipGeoLayer;

import net.neoforged.neoforge.common.NeoForge;

/** Installs the shared {@link FwipGeoLayer} onto every GeckoLib renderer (NeoForge events). */
public final class GeckoLibNeoForge {

    /**
     * Static-only holder; never instantiated.
     */
    private GeckoLibNeoForge() {}

    public static void init() {
        // The renderer is cast to GeoRenderer because FwipGeoLayer.create takes that type.
        NeoForge.EVENT_BUS.addListener(CompileEntityRenderLayersEvent.class, event ->
            event.addLayer(FwipGeoLayer.create((GeoRenderer) event.getRenderer())));
        NeoForge.EVENT_BUS.addListener(CompileReplacedEntityRenderLayersEvent.class, event ->
            event.addLayer(FwipGeoLayer.create((GeoRenderer) event.getRenderer())));
    }
}
