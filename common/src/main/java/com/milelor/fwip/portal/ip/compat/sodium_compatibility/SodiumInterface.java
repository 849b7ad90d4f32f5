/*
 * Answers whether Sodium is loaded through one shared Invoker instance.
 */
package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

import com.milelor.fwip.portal.sp.platform.Platform;

/**
 * What the engine asks about Sodium.
 */
public final class SodiumInterface {
    private SodiumInterface() {
    }

    public static final Invoker invoker = new Invoker();

    public static final class Invoker {
        public boolean isSodiumPresent() {
            // Asks the platform on every call; the answer is not cached.
            return Platform.get().isModLoaded("sodium");
        }
    }
}
