package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFrightDart;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageGroup;
import com.milelor.fwip.gametest.StageFrightTests;

/**
 * 6 | Absurd: Stage Fright registration wiring.
 *
 * <p>The shared state on {@code StageGroup} is initialised before the dart is
 * registered and before its tests are registered.
 */
final class DartBehaviorsStageFright {
    private DartBehaviorsStageFright() {}

    /**
     * Unlike the other single-dart absurd sections, this one has shared group state to set up
     * first.
     */
    static void init() {
        StageGroup.initShared();
        DartBehaviors.register(new StageFrightDart());
        StageFrightTests.register();
    }
}
