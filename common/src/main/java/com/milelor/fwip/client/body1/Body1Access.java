package com.milelor.fwip.client.body1;

import com.milelor.fwip.config.ClientPrefs;

/**
 * Reads the motion accessibility preferences from {@link ClientPrefs} for the
 * body1 client effects.
 */
final class Body1Access {

    /**
     * Holds only static helpers, so the constructor stays private.
     */
    private Body1Access() {
    }

    static boolean reduceFlashing() {
        return ClientPrefs.Motion.flashReduced();
    }

    static boolean reduceCameraMotion() {
        return ClientPrefs.Motion.cameraReduced();
    }

    /** Flash-family intensity for the current preference level. */
    static float flash(float reduced) {
        // The argument goes to ClientPrefs unchanged; the mapping to an intensity lives there.
        return ClientPrefs.Motion.flash(reduced);
    }

    /** Camera-motion amplitude for the current preference level. */
    static float camera(float reduced) {
        return ClientPrefs.Motion.camera(reduced);
    }

}
