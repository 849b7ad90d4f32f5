/*
 * Starts NeoForge as the program does and checks that the mixin configs applied and that the mod
 * answers its commands: the compat report names the loader, a poison dart hits the player, and the
 * stuck-dart list replies.
 */
package com.milelor.fwip.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;
import standin.launch.boot.Launch;

/** The mod starts on NeoForge as the program starts it (the launcher's console, one operator player). */
class NeoForgeStartTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.neoforge.NeoForgeLaunch");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void startsWithEveryMixinAppliedAndAnswers() {
        // The audit gives one line per mixin config with its applied count.
        List<String> audit = Launch.audit();
        assertTrue(audit.stream().anyMatch(l -> l.startsWith("fwip.mixins.json: ")), () -> "audit: " + audit);
        // The backreference makes the applied count equal the total, as in "12 of 12"; any mixin
        // left out fails the match.
        assertTrue(audit.stream().anyMatch(
                l -> l.matches("fwip\\.neoforge\\.mixins\\.json: (\\d+) of \\1 mixins applied")),
                () -> "audit: " + audit);
        assertPrinted(game.run("/fwip compat report"), "Loader: neoforge; mods present: ");
        // One hit on the player itself is enough to prove the dart command works.
        assertPrinted(game.run("/fwip dart hit poison_dart @s"), "Hit with a Poison Dart: 1 targets");
        assertPrinted(game.run("/fwip dart stuck list @s"), "darts stuck");
    }
}
