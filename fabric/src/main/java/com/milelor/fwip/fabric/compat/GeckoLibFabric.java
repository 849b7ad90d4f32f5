package com.milelor.fwip.fabric.compat;

import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.event.replacedentity.CompileReplacedEntityRenderLayersEvent;
import com.milelor.fwip.compat.geckolib.FwipGeoLayer;

/**
 * Fabric adapter that appends the shared Fwip render layer to every GeckoLib entity renderer via
 * GeckoLib's own layer-compile events. Referenced only when GeckoLib is installed.
 */
public final class GeckoLibFabric {
    private GeckoLibFabric() {}

    public static void init() {
        // Both the ordinary and the replaced-entity compile events add a layer, each built for its
        // own renderer. The casts give the lambdas their listener type.
        CompileEntityRenderLayersEvent.EVENT.register(
                (CompileEntityRenderLayersEvent.Listener) e -> e.addLayer(FwipGeoLayer.create(e.getRenderer())));
        CompileReplacedEntityRenderLayersEvent.EVENT.register(
                (CompileReplacedEntityRenderLayersEvent.Listener) e -> e.addLayer(FwipGeoLayer.create(e.getRenderer())));
    }
}
