package com.milelor.fwip.forge.compat;

import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.event.replacedentity.CompileReplacedEntityRenderLayersEvent;
import com.geckolib.renderer.base.GeoRenderer;
import com.milelor.fwip.compat.geckolib.FwipGeoLayer;

/** Forge-side GeckoLib bridge, reached only once the client module says geckolib is loaded. */
public final class GeckoLibForge {

    private GeckoLibForge() {}

    /**
     * Each call registers the listeners again, so call it once. The cast assumes every renderer
     * these events carry is a GeoRenderer.
     */
    public static void init() {
        // Both event families get the same Fwip layer for their renderer.
        CompileEntityRenderLayersEvent.BUS.addListener(event ->
                event.addLayer(FwipGeoLayer.create((GeoRenderer) event.getRenderer())));
        CompileReplacedEntityRenderLayersEvent.BUS.addListener(event ->
                event.addLayer(FwipGeoLayer.create((GeoRenderer) event.getRenderer())));
    }
}
