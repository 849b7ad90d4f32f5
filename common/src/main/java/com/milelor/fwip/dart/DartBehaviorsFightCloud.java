/*
 * Registers the fight cloud behaviour with DartBehaviors and then its game tests, during
 * DartBehaviors.init.
 */
package com.milelor.fwip.dart;

/** Registers the Fight Cloud dart. */
final class DartBehaviorsFightCloud {
    private DartBehaviorsFightCloud() { }

    static void init() {
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart());
        com.milelor.fwip.gametest.FightCloudTests.register();
    }
}
