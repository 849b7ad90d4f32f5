/*
 * Registers eight movement darts with DartBehaviors, one new instance each, and then the Movement1
 * game tests.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.movement.BubbleDart;
import com.milelor.fwip.dart.behavior.movement.GravityDart;
import com.milelor.fwip.dart.behavior.movement.GustDart;
import com.milelor.fwip.dart.behavior.movement.OrbitDart;
import com.milelor.fwip.dart.behavior.movement.ReverseDart;
import com.milelor.fwip.dart.behavior.movement.RewindDart;
import com.milelor.fwip.dart.behavior.movement.ShadowPinDart;
import com.milelor.fwip.dart.behavior.movement.TetherDart;
import com.milelor.fwip.gametest.Movement1Tests;

/**
 * 5.5 | Movement darts, first registration wave.
 *
 * <p>
 * The second wave is {@link DartBehaviorsMovement2}.
 */
final class DartBehaviorsMovement {
    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private DartBehaviorsMovement() {}

    /**
     * Package-private entry point; darts are registered in the listed order before the tests.
     */
    static void init() {
        DartBehaviors.register(new BubbleDart());
        DartBehaviors.register(new GravityDart());
        DartBehaviors.register(new GustDart());
        DartBehaviors.register(new ReverseDart());
        DartBehaviors.register(new OrbitDart());
        DartBehaviors.register(new RewindDart());
        DartBehaviors.register(new ShadowPinDart());
        DartBehaviors.register(new TetherDart());
        // Last step, so these tests are registered only after all eight darts above.
        Movement1Tests.register();
    }
}
