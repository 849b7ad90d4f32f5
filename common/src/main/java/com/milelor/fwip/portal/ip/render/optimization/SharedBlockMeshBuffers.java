package com.milelor.fwip.portal.ip.render.optimization;

/**
 * Deprecated no-op; {@link #init()} does nothing.
 */
@Deprecated
public class SharedBlockMeshBuffers {
    /**
     * Empty body, so calling it any number of times changes nothing.
     */
    public static void init() {}
}
