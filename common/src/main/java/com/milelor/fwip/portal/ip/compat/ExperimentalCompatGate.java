package com.milelor.fwip.portal.ip.compat;

/**
 * Shared switches for the experimental shader compatibility code.
 */
public final class ExperimentalCompatGate {
    /**
     * Holder of static switches only; the private constructor prevents instances.
     */
    private ExperimentalCompatGate() {
    }

    /** Switch for the Sodium/Iris compatibility path. */
    public static boolean ENABLE_SODIUM_IRIS_COMPAT = true;

    /** Session-wide flag asking for portal rendering to be turned off. */
    public static volatile boolean forcePortalRenderingOffThisSession = false;
}
