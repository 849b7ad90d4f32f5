/*
 * Reports whether Sodium is loaded by asking SodiumInterface's invoker on each call, keeping no
 * state of its own.
 */
package com.milelor.fwip.portal.sp.compat;

import com.milelor.fwip.portal.ip.compat.sodium_compatibility.SodiumInterface;

/**
 * Whether Sodium is loaded.
 */
public final class SodiumCompat {
    private SodiumCompat() {
    }

    /**
     * RenderCompatGating checks this, alongside Iris, when deciding whether to switch portal
     * drawing off.
     */
    public static boolean isSodiumLoaded() {
        return SodiumInterface.invoker.isSodiumPresent();
    }
}
