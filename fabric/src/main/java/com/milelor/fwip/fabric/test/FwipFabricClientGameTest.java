/*
 * Runs the shared client test suite in Fabric's client GameTest harness. It resets recorded
 * results, runs the config-screen steps before any world exists, then runs the world steps in a
 * new singleplayer world. It throws if any step failed or too few passed. Each step waits, runs
 * its action on the client, and may take a screenshot.
 */
package com.milelor.fwip.fabric.test;

import com.milelor.fwip.client.test.ClientTestRunner;
import com.milelor.fwip.client.test.FwipClientTests;

import java.util.List;

import net.fabricmc.fabric.api.client.gametest.v1.FabricClientGameTest;
import net.fabricmc.fabric.api.client.gametest.v1.context.ClientGameTestContext;
import net.fabricmc.fabric.api.client.gametest.v1.context.TestSingleplayerContext;
import net.minecraft.client.Minecraft;

/** Fabric client GameTest entrypoint - runs the shared client test suite. */
public final class FwipFabricClientGameTest implements FabricClientGameTest {

    @Override
    public void runTest(ClientGameTestContext context) {
        FwipClientTests.reset();

        // -- Phase 1: config screen checks before any world is loaded --
        run(context, FwipClientTests.configScreenOpens(ClientTestRunner.loaderEntries()));

        // -- Phase 2: steps inside a singleplayer world --
        try (TestSingleplayerContext world = context.worldBuilder().create()) {
            context.waitTicks(60);
            run(context, FwipClientTests.worldSteps());
            context.waitTicks(5);
        }

        List<String> failures = FwipClientTests.failures();
        // With a minimum of 6 passes, a run with 5 passes and no failures still throws.
        if (!failures.isEmpty() || FwipClientTests.passes().size() < 6) {
            throw new AssertionError("Fwip client tests failed (" + FwipClientTests.passes()
                    + " passed):\n" + String.join("\n", failures));
        }
    }

    private static void run(ClientGameTestContext context, List<FwipClientTests.Step> steps) {
        for (FwipClientTests.Step s : steps) {
            // Each step waits at least one tick, so a delay of 0 or less becomes 1.
            context.waitTicks(Math.max(1, s.delay()));
            context.runOnClient((Minecraft mc) -> s.action().accept(mc));
            if (s.screenshot() != null) {
                context.waitTick(); // let the screen render before capturing
                context.takeScreenshot("fwip_" + s.screenshot());
            }
        }
    }
}
