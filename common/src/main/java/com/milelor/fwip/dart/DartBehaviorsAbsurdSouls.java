/*
 * Registers the five soul darts with DartBehaviors, after AbsurdSouls.init and before the group's
 * game tests. A second call would fail at the first register with IllegalStateException, because
 * each dart type may hold only one behaviour.
 */
package com.milelor.fwip.dart;

/** Registers the absurd souls darts. */
final class DartBehaviorsAbsurdSouls {
    private DartBehaviorsAbsurdSouls() { }

    static void init() {
        com.milelor.fwip.dart.behavior.absurd.souls.AbsurdSouls.init();
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.souls.RunawaySoulDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.souls.AnimationTheftDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.souls.MimeDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.souls.EvolutionArgumentDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseDart());
        com.milelor.fwip.gametest.AbsurdSoulsTests.register();
    }
}
