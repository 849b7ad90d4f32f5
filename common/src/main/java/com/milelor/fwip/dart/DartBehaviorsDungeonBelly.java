/*
 * Registers the single dungeon belly behaviour with DartBehaviors, then its game tests, during
 * DartBehaviors.init.
 */
package com.milelor.fwip.dart;

/** Registers the Dungeon Belly dart. */
final class DartBehaviorsDungeonBelly {

    private DartBehaviorsDungeonBelly() { }

    static void init() {
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.dungeonbelly.DungeonBellyDart());
        com.milelor.fwip.gametest.DungeonBellyTests.register();
    }
}
