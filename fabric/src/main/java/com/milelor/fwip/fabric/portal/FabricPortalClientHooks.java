/*
 * Connects the shared client portal code to Fabric: one setup call, then callbacks that run just
 * before and just after translucent terrain renders.
 */
package com.milelor.fwip.fabric.portal;

import com.milelor.fwip.client.FwipClient;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

/** Fires the shared FwipClient portal hooks from Fabric's level-render events. */
public final class FabricPortalClientHooks {
    private FabricPortalClientHooks() {}

    public static void register() {
        // Setup runs once here, before either render callback is registered.
        FwipClient.portalClientSetup();
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(ctx -> FwipClient.beforeTranslucentTerrain());
        // The Fabric render context is not passed on; the hook gets null.
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(ctx -> FwipClient.afterTranslucentTerrain(null));
    }
}
