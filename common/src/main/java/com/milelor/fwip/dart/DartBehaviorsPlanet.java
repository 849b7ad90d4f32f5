/*
 * Registers the personal-planet dart with DartBehaviors and then the planet game tests, in that
 * order.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.gametest.PlanetTests;

/** 6 | Absurd: Planet registration wiring. */
final class DartBehaviorsPlanet {
    /**
     * No instances; static init only.
     */
    private DartBehaviorsPlanet() {}

    static void init() {
        DartBehaviors.register(new PersonalPlanetDart());
        PlanetTests.register();
    }
}
