/*
 * Registers the second batch of body darts with DartBehaviors and then their game tests; this
 * batch attaches no server hooks.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.body.BarnacleDart;
import com.milelor.fwip.dart.behavior.body.BrittleDart;
import com.milelor.fwip.dart.behavior.body.ConfettiDart;
import com.milelor.fwip.dart.behavior.body.DisarmingDart;
import com.milelor.fwip.dart.behavior.body.HiccupDart;
import com.milelor.fwip.dart.behavior.body.MoltingDart;
import com.milelor.fwip.dart.behavior.body.SlimeDart;
import com.milelor.fwip.dart.behavior.body.TarDart;
import com.milelor.fwip.gametest.Body2Tests;

/** Registers the second batch of body darts. */
final class DartBehaviorsBody2 {

    private DartBehaviorsBody2() { }

    static void init() {
        // The order of these calls is the order these types appear in
        // DartBehaviors.registeredTypes() and all(), which are backed by a LinkedHashMap.
        DartBehaviors.register(new BarnacleDart());
        DartBehaviors.register(new DisarmingDart());
        DartBehaviors.register(new SlimeDart());
        DartBehaviors.register(new TarDart());
        DartBehaviors.register(new BrittleDart());
        DartBehaviors.register(new HiccupDart());
        DartBehaviors.register(new MoltingDart());
        DartBehaviors.register(new ConfettiDart());
        Body2Tests.register();
    }
}
