/*
 * Registers the fishing-reality dart with DartBehaviors, then its game tests.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.absurd.fishing.FishingRealityDart;
import com.milelor.fwip.gametest.FishingRealityTests;

/** 6 | Absurd: Fishing Reality registration wiring. */
final class DartBehaviorsFishingReality {
    private DartBehaviorsFishingReality() {}

    /**
     * Package-private entry point; the dart is registered ahead of its tests.
     */
    static void init() {
        DartBehaviors.register(new FishingRealityDart());
        FishingRealityTests.register();
    }
}
