/*
 * Runs all of the mod's game tests through the console's /test command in one started game and
 * checks that the printed counts agree. The "Running" count must equal the summary's ran count,
 * which must split exactly into passed, failed and timed out, and each failure or timeout needs
 * its own printed line. It then runs one test by name, and then an unknown name.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The mod's game tests, run with Minecraft's /test from the console as an operator would. */
class GameTestsTest {
    /**
     * Lines are matched whole, two leading spaces included, and "tests?" also accepts the singular
     * used for a count of one.
     */
    private static final Pattern RUNNING = Pattern.compile("^  Running (\\d+) tests?$");
    private static final Pattern SUMMARY = Pattern.compile(
            "^  Ran (\\d+) tests?: (\\d+) passed, (\\d+) failed, (\\d+) timed out$");
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch");
    }

    /**
     * Fails unless exactly one printed line matches the whole pattern, so a missing or repeated
     * summary is caught; the returned matcher gives that line's groups.
     */
    private static Matcher only(List<String> printed, Pattern pattern) {
        List<Matcher> found = printed.stream().map(pattern::matcher).filter(Matcher::matches).toList();
        assertEquals(1, found.size(), () -> "one line like " + pattern + " in " + printed);
        return found.get(0);
    }

    @Test
    void everyTestRunsToAnEndAndTheSummaryCountsThem() {
        List<String> all = game.run("/test runall fwip");
        int queued = Integer.parseInt(only(all, RUNNING).group(1));
        Matcher summary = only(all, SUMMARY);
        int ran = Integer.parseInt(summary.group(1));
        int passed = Integer.parseInt(summary.group(2));
        int failed = Integer.parseInt(summary.group(3));
        int timedOut = Integer.parseInt(summary.group(4));
        assertTrue(queued > 1000, () -> "the mod registers its tests: " + queued);
        assertEquals(queued, ran, "every test queued ran");
        assertEquals(ran, passed + failed + timedOut, "each ended: passed, failed or timed out");
        // Counts lines like "  fwip:x failed at tick 12 ..." or "  fwip:x timed out after 40
        // ticks".
        long reported = all.stream().filter(l -> l.matches("^  fwip:\\S+ (failed at tick \\d+|timed out after \\d+ ticks).*")).count();
        assertEquals(failed + timedOut, reported, "each failure is printed with its message");
        assertTrue(passed > failed + timedOut, () -> "most pass: " + summary.group());
        assertTrue(all.stream().noneMatch(l -> l.startsWith("  fwip:core/arena_floor ")),
                "the test area has its smooth stone floor");

        List<String> one = game.run("/test run fwip:core/damaged_hook_after_health");
        // The greedy ".*: " drops everything up to the last ": ", so "  Ran 1 test: 1 passed, 0
        // failed, 0 timed out" leaves only the counts.
        assertEquals("1 passed, 0 failed, 0 timed out", only(one, SUMMARY).group().replaceAll(".*: ", ""), () -> "" + one);

        List<String> unknown = game.run("/test run fwip:no_such_test");
        assertTrue(unknown.contains("  Can't find element 'fwip:no_such_test' of type 'minecraft:test_function'"),
                () -> "" + unknown);
    }
}
