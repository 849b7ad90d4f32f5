package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

import com.milelor.fwip.portal.ip.render.context_management.PortalRendering;

/**
 * The slot a portal pass keeps its own render lists in: the depth of the portal being drawn (0 for the main
 * view), doubled, plus one during the shadow pass so that pass never shares the main pass's lists.
 */
public final class PortalScopeKey {
    private PortalScopeKey() {
    }

    public static int index() {
        boolean shadow = com.milelor.fwip.portal.ip.compat.iris_compatibility.IrisInterface.invoker.isRenderingShadowMap();
        return PortalRendering.getPortalLayer() * 2 + (shadow ? 1 : 0);
    }
}
