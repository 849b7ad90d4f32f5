package com.milelor.fwip.portal.ip;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.portal.ip.platform_specific.IPConfig;

/**
 * Starts the client side of the engine: the per-tick events and the config.
 *
 * <p>Plain on the rendering side: without a rebuilt renderer there is no frame hook, so
 * {@link IPGlobal#PRE_GAME_RENDER_EVENT} fires at the start of each client tick.
 */
public final class IPModMainClient {
    private static boolean initDone;

    private IPModMainClient() {
    }

    public static void init() {
        if (initDone) return;
        initDone = true;
        IPGlobal.applyConfig(IPConfig.getConfig());
        FwipClient.onClientTickStart(mc -> IPGlobal.PRE_GAME_RENDER_EVENT.emit());
        FwipClient.onClientTick(mc -> IPGlobal.POST_CLIENT_TICK_EVENT.emit());
    }
}
