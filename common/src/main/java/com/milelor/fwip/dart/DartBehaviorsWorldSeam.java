/*
 * Registers the world-seam dart with DartBehaviors, then the world-seam game tests.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamDart;
import com.milelor.fwip.gametest.WorldSeamTests;

/** 6 | Absurd: World Seam registration wiring. */
final class DartBehaviorsWorldSeam {
    private DartBehaviorsWorldSeam() {}

    /**
     * Package-private; the dart goes in before its tests.
     */
    static void init() {
        DartBehaviors.register(new WorldSeamDart());
        WorldSeamTests.register();
    }
}
