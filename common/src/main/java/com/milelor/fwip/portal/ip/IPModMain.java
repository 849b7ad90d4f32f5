package com.milelor.fwip.portal.ip;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.portal.ip.chunk_loading.ImmPtlChunkTracking;
import com.milelor.fwip.portal.ip.teleportation.ServerTeleportationManager;
import com.milelor.fwip.portal.sp.platform.Platform;

/**
 * Starts the server side of the engine: moving entities through portals and tracking the chunks players see
 * through them, both at the end of every server tick.
 */
public final class IPModMain {
    private static boolean initDone;

    private IPModMain() {
    }

    public static void init() {
        if (initDone) return;
        initDone = true;
        Platform.get().onServerTickEnd(ServerTeleportationManager::onServerTick);
        Platform.get().onServerTickEnd(ImmPtlChunkTracking::tick);
        FwipServerHooks.onServerStopped(server -> {
            ServerTeleportationManager.onServerStopped(server);
            ImmPtlChunkTracking.clear();
        });
    }
}
