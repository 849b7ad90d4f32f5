/*
 * Registers the twelve mind-section dart behaviours with DartBehaviors and then the mind game
 * tests, after preparing state shared across the group through MindGroup. Each call to init builds
 * a new instance of every dart.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.mind.AmnesiaDart;
import com.milelor.fwip.dart.behavior.mind.BerserkDart;
import com.milelor.fwip.dart.behavior.mind.CowardiceDart;
import com.milelor.fwip.dart.behavior.mind.HallucinationDart;
import com.milelor.fwip.dart.behavior.mind.HeadTurnerDart;
import com.milelor.fwip.dart.behavior.mind.HitchhikerDart;
import com.milelor.fwip.dart.behavior.mind.HungerDart;
import com.milelor.fwip.dart.behavior.mind.MindGroup;
import com.milelor.fwip.dart.behavior.mind.MutinyDart;
import com.milelor.fwip.dart.behavior.mind.PackLeaderDart;
import com.milelor.fwip.dart.behavior.mind.PuppeteerDart;
import com.milelor.fwip.dart.behavior.mind.ScarecrowDart;
import com.milelor.fwip.dart.behavior.mind.VentriloquistDart;
import com.milelor.fwip.gametest.MindTests;

/**
 * 5.2 | Mind darts registration wiring.
 *
 * <p>
 * Shared group state is set up first, then each dart is registered, followed
 * by the section's tests.
 */
final class DartBehaviorsMind {
    /**
     * Holds a static entry point only; the private constructor prevents instances.
     */
    private DartBehaviorsMind() {}

    /**
     * Package-private, so only code in the com.milelor.fwip.dart package can start this wiring.
     */
    static void init() {
        // Any dart added to this section belongs after this call, not before it.
        MindGroup.initShared();
        DartBehaviors.register(new HallucinationDart());
        DartBehaviors.register(new BerserkDart());
        DartBehaviors.register(new HungerDart());
        DartBehaviors.register(new CowardiceDart());
        DartBehaviors.register(new PuppeteerDart());
        DartBehaviors.register(new PackLeaderDart());
        DartBehaviors.register(new ScarecrowDart());
        DartBehaviors.register(new VentriloquistDart());
        DartBehaviors.register(new HitchhikerDart());
        DartBehaviors.register(new AmnesiaDart());
        DartBehaviors.register(new MutinyDart());
        DartBehaviors.register(new HeadTurnerDart());
        // Comes after the final register call, so test registration follows every dart of this
        // method.
        MindTests.register();
    }
}
