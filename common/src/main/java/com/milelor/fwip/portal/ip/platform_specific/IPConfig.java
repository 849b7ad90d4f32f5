/*
 * Holds the engine's settings in a single instance that getConfig returns; the mod's config sync
 * writes its public fields.
 */
package com.milelor.fwip.portal.ip.platform_specific;

import com.milelor.fwip.portal.ip.IPGlobal;

/**
 * The engine's settings, written by the mod's config sync. {@link #onConfigChanged} hands them to
 * {@link IPGlobal}.
 */
public final class IPConfig {
    private static final IPConfig INSTANCE = new IPConfig();

    public boolean compatibilityRenderMode;
    public boolean enableCrossPortalInteraction = true;
    public boolean enableCrossPortalSound = true;
    public boolean fwipShowFarSides = true;
    public boolean renderYourselfInPortal = true;
    public int indirectLoadingRadiusCap = 8;
    public int irisRecursionDepth = 5;
    public int maxPortalLayer = 5;
    public int portalRenderLimit = 200;
    /**
     * Unlike the other numbers, this one starts at zero.
     */
    public int portalWindowRenderDistance;

    private IPConfig() {
    }

    public static IPConfig getConfig() {
        return INSTANCE;
    }

    /**
     * Field writes reach IPGlobal only when this runs, so call it after changing any of them.
     */
    public void onConfigChanged() {
        IPGlobal.applyConfig(this);
    }
}
