/*
 * Registers eight trap darts with DartBehaviors, each as a new instance, and then the Trap1 game
 * tests, in a fixed order.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.trap.DrumDart;
import com.milelor.fwip.dart.behavior.trap.PhaseDart;
import com.milelor.fwip.dart.behavior.trap.PorcupineDart;
import com.milelor.fwip.dart.behavior.trap.RicochetDart;
import com.milelor.fwip.dart.behavior.trap.SeedpodDart;
import com.milelor.fwip.dart.behavior.trap.SkitterDart;
import com.milelor.fwip.dart.behavior.trap.SpringDart;
import com.milelor.fwip.dart.behavior.trap.TripwireDart;
import com.milelor.fwip.gametest.Trap1Tests;

/**
 * 5.6 | Trap darts, first registration wave.
 *
 * <p>
 * The second wave is {@link DartBehaviorsTrap2}.
 */
final class DartBehaviorsTrap {
    /**
     * Nothing to instantiate; the private constructor keeps the class static-only.
     */
    private DartBehaviorsTrap() {}

    /**
     * Package-private entry point for this first trap wave.
     */
    static void init() {
        DartBehaviors.register(new RicochetDart());
        DartBehaviors.register(new PhaseDart());
        DartBehaviors.register(new SkitterDart());
        DartBehaviors.register(new PorcupineDart());
        DartBehaviors.register(new SeedpodDart());
        DartBehaviors.register(new DrumDart());
        DartBehaviors.register(new TripwireDart());
        DartBehaviors.register(new SpringDart());
        // Placed after the eight register calls, so tests follow every dart of this wave.
        Trap1Tests.register();
    }
}
