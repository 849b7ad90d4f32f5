package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/**
 * The client harnesses switched on by properties (the client tests, the dev launch) or the environment (the scenes) run
 * until they stop the client.
 */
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

    /**
     * With the house's bites off the possessed self-test's bite gate never opens: the step runs after the gate's 400
     * ticks and its delay of 2, not after 400 ticks for each tick of that delay.
     */
    @Test
    void aSceneStepWhoseGateNeverOpensWaitsOnlyItsTimeout() throws Exception {
        int bites = stoppedAfter(runScene("possessed-bites", "FWIP_DEV_SELFTEST_POSSESSED"));
        int noBites = stoppedAfter(runScene("possessed-no-bites", "FWIP_DEV_SELFTEST_POSSESSED",
                "/fwip config set darts.possessed_building_dart.bitesEnemies false"));
        assertTrue(noBites - bites <= 400 + 2, () -> "with bites " + bites + " ticks, without " + noBites);
    }

    /** Runs the launcher as its own program with the scene's switch, types the lines, and returns what it printed. */
    private static List<String> runScene(String folder, String sceneSwitch, String... lines) throws Exception {
        return DataJobsTest.runProgram(Path.of(folder), Map.of(sceneSwitch, "1"), List.of("--client", "--ticks", "4000"),
                lines);
    }

    private static int stoppedAfter(List<String> printed) {
        String prefix = "[launcher] stopped after ";
        String line = printed.stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("" + printed));
        return Integer.parseInt(line.substring(prefix.length(), line.indexOf(" ticks")));
    }
}
