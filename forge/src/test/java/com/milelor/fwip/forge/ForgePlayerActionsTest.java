/*
 * Starts a Forge server with its launcher's console and draws and fires a reed blowgun as a player
 * would, through "!" lines.
 */
package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The blowgun on Forge, drawn and fired as a player does it: the console's ! lines (README, Start). */
class ForgePlayerActionsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.forge.ForgeLaunch");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void blowgunDrawsFiresWearsAndCoolsDown() {
        game.run("/fwip blowgun give @s reed", "/fwip dart give @s poison_dart 2", "!look 40 20 0");
        // Holding use for 30 ticks draws and lets go: one dart flies, the blowgun wears by 1 of
        // 180 and starts cooling down.
        List<String> shot = game.run("!use 30");
        assertPrinted(shot, "Let go after 30 ticks; main hand: 1 Reed Blowgun (worn 1 of 180) (cooling down)");
        assertPrinted(shot, "New: Dart at ");
        // Used again at once, it passes while cooling down.
        assertPrinted(game.run("!use"), "(main hand): pass");
    }
}
