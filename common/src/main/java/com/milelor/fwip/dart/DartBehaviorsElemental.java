/*
 * Constructs the eleven elemental and nature darts, registers each with DartBehaviors, and then
 * registers their game tests. DartBehaviors.init calls this after the body batches.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.elemental.BloomDart;
import com.milelor.fwip.dart.behavior.elemental.EmberDart;
import com.milelor.fwip.dart.behavior.elemental.FireflyDart;
import com.milelor.fwip.dart.behavior.elemental.FrostDart;
import com.milelor.fwip.dart.behavior.elemental.GlowDart;
import com.milelor.fwip.dart.behavior.elemental.HiveDart;
import com.milelor.fwip.dart.behavior.elemental.InkDart;
import com.milelor.fwip.dart.behavior.elemental.SporeDart;
import com.milelor.fwip.dart.behavior.elemental.StaticDart;
import com.milelor.fwip.dart.behavior.elemental.TrackingDart;
import com.milelor.fwip.dart.behavior.elemental.VineDart;

/** Registers the elemental and nature darts. */
final class DartBehaviorsElemental {

    private DartBehaviorsElemental() { }

    static void init() {
        // Each constructor builds that dart's server and client config sections from its type
        // path, so constructing the darts here is what creates their config entries. A behaviour
        // for a type that is already registered throws IllegalStateException.
        DartBehaviors.register(new FrostDart());
        DartBehaviors.register(new EmberDart());
        DartBehaviors.register(new StaticDart());
        DartBehaviors.register(new SporeDart());
        DartBehaviors.register(new FireflyDart());
        DartBehaviors.register(new GlowDart());
        DartBehaviors.register(new TrackingDart());
        DartBehaviors.register(new InkDart());
        DartBehaviors.register(new BloomDart());
        DartBehaviors.register(new VineDart());
        DartBehaviors.register(new HiveDart());

        com.milelor.fwip.gametest.ElementalTests.register();
    }
}
