/*
 * Registers the seven second-wave trap darts with DartBehaviors, each as a new instance, then the
 * Trap2 game tests; DartBehaviorsTrap handles the first wave.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.trap.AmberDart;
import com.milelor.fwip.dart.behavior.trap.BurrowingDart;
import com.milelor.fwip.dart.behavior.trap.CobwebDart;
import com.milelor.fwip.dart.behavior.trap.DecoyDart;
import com.milelor.fwip.dart.behavior.trap.FungalBridgeDart;
import com.milelor.fwip.dart.behavior.trap.MatryoshkaDart;
import com.milelor.fwip.dart.behavior.trap.PocketDart;
import com.milelor.fwip.gametest.Trap2Tests;

final class DartBehaviorsTrap2 {
    /**
     * Only a static init lives here; the private constructor prevents instances.
     */
    private DartBehaviorsTrap2() {}

    static void init() {
        DartBehaviors.register(new FungalBridgeDart());
        DartBehaviors.register(new DecoyDart());
        DartBehaviors.register(new AmberDart());
        DartBehaviors.register(new MatryoshkaDart());
        DartBehaviors.register(new CobwebDart());
        DartBehaviors.register(new BurrowingDart());
        DartBehaviors.register(new PocketDart());
        // After all seven register calls, so tests follow the darts.
        Trap2Tests.register();
    }
}
