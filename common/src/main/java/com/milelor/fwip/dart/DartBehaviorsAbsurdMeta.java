/*
 * Called once from DartBehaviors.init, this runs AbsurdMeta.init, constructs and registers each
 * meta dart (each one builds its own config section as it is constructed), and then registers the
 * group's game tests.
 */
package com.milelor.fwip.dart;

/** Registers the absurd boss / UI / meta darts. */
final class DartBehaviorsAbsurdMeta {
    private DartBehaviorsAbsurdMeta() { }

    static void init() {
        com.milelor.fwip.dart.behavior.absurd.meta.AbsurdMeta.init();
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.meta.BossAuditionDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.meta.HealthBarDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.meta.WeatherOrganDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.meta.UnfinishedBusinessDart());
        com.milelor.fwip.gametest.AbsurdMetaTests.register();
    }
}
