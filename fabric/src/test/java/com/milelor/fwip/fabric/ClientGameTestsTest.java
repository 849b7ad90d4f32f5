/*
 * Launches the client in process with Fabric's client game test property set. It then scans the
 * printed lines for the test class's verdict and for the launcher's stop line.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** Fabric's client game tests (-Dfabric.client.gametest): the mod's entrypoint runs until it stops the client. */
class ClientGameTestsTest {
    @Test
    void theFabricClientGameTestRunsToItsVerdict() throws Exception {
        InProcessGame game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--ticks", "4000",
                "-Dfabric.client.gametest");
        List<String> printed = game.runToEnd("");
        // The dots are escaped so they match literally, and either outcome is accepted. The test
        // therefore asserts that a verdict was printed, not which one.
        String verdict = "  Client game test com\\.milelor\\.fwip\\.fabric\\.test\\.FwipFabricClientGameTest: "
                + "(passed|failed: .*)";
        // String.matches must fit the whole line, so the two leading spaces belong to the pattern.
        assertTrue(printed.stream().anyMatch(line -> line.matches(verdict)), () -> "" + printed);
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[launcher] stopped after")), () -> "" + printed);
    }
}
