package com.milelor.fwip.portal.sp.compat;

import com.milelor.fwip.portal.ip.IPGlobal;
import com.milelor.fwip.portal.ip.compat.ExperimentalCompatGate;
import com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisInterface;
import com.milelor.fwip.portal.ip.platform_specific.IPConfig;
import com.milelor.fwip.portal.sp.SeamlessPortalsConstants;

/**
 * Turns portal drawing off for the session when Sodium or Iris is loaded and their compatibility path is
 * switched off.
 */
public final class RenderCompatGating {
    private RenderCompatGating() {
    }

    public static void detectAndGateRenderCompat() {
        boolean other = SodiumCompat.isSodiumLoaded() || IrisInterface.invoker.isIrisPresent();
        if (other && !ExperimentalCompatGate.ENABLE_SODIUM_IRIS_COMPAT) {
            ExperimentalCompatGate.forcePortalRenderingOffThisSession = true;
            SeamlessPortalsConstants.LOGGER.warn("Fwip portals: far sides are not drawn this session (Sodium/Iris without compatibility)");
        }
        IPGlobal.applyConfig(IPConfig.getConfig());
    }
}
