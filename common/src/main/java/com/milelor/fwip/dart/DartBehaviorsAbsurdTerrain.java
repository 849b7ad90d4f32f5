/*
 * Runs AbsurdTerrain.init, then constructs and registers the terrain darts, including one
 * ConstellationShapeDart per shape type, and finally registers two sets of game tests. Every
 * register call is keyed on the behaviour's dart type, so each constellation instance must get a
 * distinct DartTypes constant. Passing a type that is already used here would make
 * DartBehaviors.register throw IllegalStateException.
 */
package com.milelor.fwip.dart;

/** Registers the absurd terrain darts. */
final class DartBehaviorsAbsurdTerrain {
    private DartBehaviorsAbsurdTerrain() { }

    static void init() {
        com.milelor.fwip.dart.behavior.absurd.terrain.AbsurdTerrain.init();
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.GroundIsLavaDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.DominoDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.RubberWorldDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.MoonwalkDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart());
        // The five constellation shapes share one behaviour class.
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart(
                DartTypes.BOW_CONSTELLATION, com.milelor.fwip.Fwip.id("bow")));
        // Each shape instance gets its own config section, because DartBehavior's constructor
        // builds that section from the type's path.
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart(
                DartTypes.HOUND_CONSTELLATION, com.milelor.fwip.Fwip.id("hound")));
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart(
                DartTypes.FROG_CONSTELLATION, com.milelor.fwip.Fwip.id("frog")));
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart(
                DartTypes.CROWN_CONSTELLATION, com.milelor.fwip.Fwip.id("crown")));
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart(
                DartTypes.LILY_CONSTELLATION, com.milelor.fwip.Fwip.id("lily")));
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.terrain.SwordConstellationDart());
        // Both test sets are registered only after all terrain and constellation behaviours exist.
        com.milelor.fwip.gametest.AbsurdTerrainTests.register();
        com.milelor.fwip.gametest.ConstellationTests.register();
    }
}
