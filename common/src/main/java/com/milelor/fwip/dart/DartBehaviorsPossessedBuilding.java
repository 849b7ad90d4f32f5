/*
 * Registers the possessed-building dart with DartBehaviors, followed by the possessed-building
 * game tests.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.gametest.PossessedBuildingTests;

/** 6 | Absurd: Possessed Building registration wiring. */
final class DartBehaviorsPossessedBuilding {
    private DartBehaviorsPossessedBuilding() {}

    /**
     * Package-private; the dart registration precedes the test registration.
     */
    static void init() {
        DartBehaviors.register(new PossessedBuildingDart());
        PossessedBuildingTests.register();
    }
}
