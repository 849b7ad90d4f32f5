package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Fabric, in a world that allows no commands: the player is no operator. */
class ClientNonOperatorTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--no-commands");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** The client locks the server's values for a player without gamemaster rights: a click changes nothing. */
    @Test
    void aNonOperatorCannotChangeTheServersValues() {
        assertPrinted(game.run("/fwip config"), "Screen: FwipConfigScreen");
        game.run("!type Search barbed darts");
        List<String> frame = game.run("!frame");
        assertPrinted(frame, "text \"Only operators can change these\"");
        assertPrinted(frame, "sprite fwip:config/lock");
        assertPrinted(frame, "text \"On\"");
        game.run("!button On");
        assertPrinted(game.run("!frame"), "text \"On\"");
        game.run("!esc");
        assertPrinted(game.run("/fwip config get barbedDarts"), "Incorrect argument for command");
    }
}
