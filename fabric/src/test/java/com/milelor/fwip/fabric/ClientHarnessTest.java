package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The client harnesses switched on by properties (the client tests, the dev launch) run until they stop the client. */
class ClientHarnessTest {
    private static List<String> printed;

    @BeforeAll
    static void start() throws Exception {
        InProcessGame game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--ticks", "4000",
                "-Dfwip.clientTests=true", "-Dfwip.dev=true");
        printed = game.runToEnd("");
    }

    /** ClientTestRunner walks its config steps on the title screen, its world steps in the world, then reports. */
    @Test
    void theClientTestsRunToTheirReport() throws IOException {
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("[launcher] stopped after")), () -> "" + printed);
        List<String> report = Files.readAllLines(Path.of("fwip-client-tests.txt"));
        assertTrue(report.contains("PASS models_draw_as_baked (218 models)"), () -> "" + report);
        assertTrue(report.get(report.size() - 1).startsWith("RESULT "), () -> "" + report);
    }

    /** DevLaunch's first tick saves the options it changes. */
    @Test
    void theDevLaunchSavesItsOptions() throws IOException {
        List<String> options = Files.readAllLines(Path.of("options.txt"));
        assertTrue(options.contains("onboardAccessibility:false") && options.contains("pauseOnLostFocus:false"),
                () -> "" + options);
    }
}
