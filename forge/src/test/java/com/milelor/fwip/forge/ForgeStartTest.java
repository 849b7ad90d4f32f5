package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;
import standin.launch.boot.Launch;

/** The mod starts on Forge as the program starts it (the launcher's console, one operator player). */
class ForgeStartTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // The mod's jar names its mixin configs in its manifest; a development run (classes, no jar) names them here.
        game = new InProcessGame("standin.forge.ForgeLaunch", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void startsWithEveryMixinAppliedAndAnswers() {
        List<String> audit = Launch.audit();
        assertTrue(audit.stream().anyMatch(l -> l.startsWith("fwip.mixins.json: ")), () -> "audit: " + audit);
        // All of the loader's own, but its client mixins, which a dedicated server leaves out.
        assertTrue(audit.stream().anyMatch(l -> l.matches(
                "fwip\\.forge\\.mixins\\.json: \\d+ of \\d+ mixins applied(; not applied: client\\.\\w+(, client\\.\\w+)*)?")),
                () -> "audit: " + audit);
        assertPrinted(game.run("/fwip compat report"), "Loader: forge; mods present: ");
        assertPrinted(game.run("/fwip dart hit poison_dart @s"), "Hit with a Poison Dart: 1 targets");
        assertPrinted(game.run("/fwip dart stuck list @s"), "darts stuck");
    }
}
