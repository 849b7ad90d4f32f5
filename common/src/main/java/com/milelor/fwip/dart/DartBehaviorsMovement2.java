/*
 * Registers the remaining seven movement darts with DartBehaviors, each as a new instance, then
 * the Movement2 game tests; it pairs with the first wave in DartBehaviorsMovement.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.movement.AnchorDart;
import com.milelor.fwip.dart.behavior.movement.BalloonDart;
import com.milelor.fwip.dart.behavior.movement.ChorusDart;
import com.milelor.fwip.dart.behavior.movement.FeatherDart;
import com.milelor.fwip.dart.behavior.movement.MagnetDart;
import com.milelor.fwip.dart.behavior.movement.MomentumDart;
import com.milelor.fwip.dart.behavior.movement.SwapDart;
import com.milelor.fwip.gametest.Movement2Tests;

final class DartBehaviorsMovement2 {
    /**
     * Private constructor: the class only carries the static init.
     */
    private DartBehaviorsMovement2() {}

    static void init() {
        DartBehaviors.register(new ChorusDart());
        DartBehaviors.register(new SwapDart());
        DartBehaviors.register(new MagnetDart());
        DartBehaviors.register(new BalloonDart());
        DartBehaviors.register(new MomentumDart());
        DartBehaviors.register(new FeatherDart());
        DartBehaviors.register(new AnchorDart());
        // Follows the seven register calls, so tests come after every dart of this wave.
        Movement2Tests.register();
    }
}
