package com.milelor.fwip.client.portal;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalConfig;
import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.IPModMainClient;
import com.milelor.fwip.portal.ip.miscellaneous.GcMonitor;
import com.milelor.fwip.portal.ip.portal.Portal;
import com.milelor.fwip.portal.ip.render.PortalEntityRenderer;
import com.milelor.fwip.portal.misc.ImplRemoteProcedureCall;
import com.milelor.fwip.portal.misc.MiscNetworking;
import com.milelor.fwip.portal.sp.compat.RenderCompatGating;
import com.milelor.fwip.portal.sp.platform.PortalReloadForwarder;
import com.milelor.fwip.portal.sp.render.SameDimRemesh;

import net.minecraft.client.Minecraft;

/**
 * Client side of the real portal: entity renderer, reload forwarding, config sync, and the one-time
 * engine client setup in {@link #initClient}.
 */
public final class PortalEngineClient {
    private static boolean registered;
    private static boolean started;

    private PortalEngineClient() {}

    public static void register() {
        // Repeat calls return early, so renderers and listeners are registered once.
        if (registered) {
            return;
        }
        registered = true;
        FwipClientHooks.INSTANCE.registerEntityRenderer(FwipPortal.TYPE, PortalEntityRenderer::new);
        FwipClientHooks.INSTANCE.registerClientReloadListener(Fwip.id("portal_secondary_worlds"),
                PortalReloadForwarder.INSTANCE);
        // Config is re-synced on every client tick.
        FwipClient.onClientTick(mc -> PortalConfig.sync());
    }

    /** Seed the engine's client globals and wire the portal events; runs only once. */
    public static synchronized void initClient() {
        // Being synchronized with this flag ensures that only the first caller runs the setup,
        // even across threads.
        if (started) {
            return;
        }
        started = true;
        ImplRemoteProcedureCall.initClient();
        MiscNetworking.initClient();
        IPModMainClient.init();
        // Same-dimension remeshes are driven from the client portal tick and the end of each client tick.
        Portal.CLIENT_PORTAL_TICK_SIGNAL.register(SameDimRemesh::onClientPortalTick);
        IPGlobal.POST_CLIENT_TICK_EVENT.register(() -> SameDimRemesh.onEndClientTick(Minecraft.getInstance()));
        GcMonitor.initClient();
        RenderCompatGating.detectAndGateRenderCompat();
        // Portals enter the tracked set only through the spawn event, so any portal spawned before
        // this call is never driven.
        FwipPortalClient.init();
        // Sync once immediately instead of waiting for the first client tick.
        PortalConfig.sync();
        Fwip.LOGGER.info("Fwip: real portals ready (client)");
    }
}
