/*
 * Adds the motion and camera darts to the behaviour registry during DartBehaviors.init, after
 * AbsurdMotion.init has run.
 */
package com.milelor.fwip.dart;

/** Registers the absurd motion / perspective / camera darts. */
final class DartBehaviorsAbsurdMotion {
    private DartBehaviorsAbsurdMotion() { }

    static void init() {
        com.milelor.fwip.dart.behavior.absurd.motion.AbsurdMotion.init();
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.motion.TrainDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.motion.CameraDart());
        // Tests are registered only after every dart of this group is in the registry.
        com.milelor.fwip.gametest.AbsurdMotionTests.register();
    }
}
