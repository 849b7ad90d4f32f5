/*
 * Constructs and registers the first batch of body darts, then attaches the debt damage router to
 * server damage handling and registers the batch's game tests. DartBehaviors.init calls this once.
 * A repeat call would throw on the first duplicate register before it reached the hook, so the
 * router is attached only once.
 */
package com.milelor.fwip.dart;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.behavior.body.ChickenDart;
import com.milelor.fwip.dart.behavior.body.DebtDamageRouter;
import com.milelor.fwip.dart.behavior.body.DebtDart;
import com.milelor.fwip.dart.behavior.body.GlassDart;
import com.milelor.fwip.dart.behavior.body.LeechDart;
import com.milelor.fwip.dart.behavior.body.PinataDart;
import com.milelor.fwip.dart.behavior.body.SilencingDart;
import com.milelor.fwip.dart.behavior.body.SneezingDart;
import com.milelor.fwip.dart.behavior.body.SympathyDart;
import com.milelor.fwip.dart.behavior.body.ThornDart;
import com.milelor.fwip.gametest.Body1Tests;

/** Registers the first batch of body darts. */
final class DartBehaviorsBody1 {

    private DartBehaviorsBody1() { }

    static void init() {
        DartBehaviors.register(new SilencingDart());
        DartBehaviors.register(new LeechDart());
        DartBehaviors.register(new ThornDart());
        DartBehaviors.register(new SympathyDart());

        DartBehaviors.register(new GlassDart());
        DartBehaviors.register(new DebtDart());
        DartBehaviors.register(new SneezingDart());

        DartBehaviors.register(new ChickenDart());
        DartBehaviors.register(new PinataDart());
        // Debt darts route damage through this hook.
        FwipServerHooks.onDamaged(DebtDamageRouter::onDamaged);
        // Tests are registered last, after the router hook is in place.
        Body1Tests.register();
    }
}
