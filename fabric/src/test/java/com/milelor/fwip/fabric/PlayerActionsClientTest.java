/*
 * Drives a game started in the same process with the client flag, typing console lines that go
 * through the client's use, attack and sneak keys, and checks the printed lines and values read
 * back through two probe classes named by string. One game serves every test in the class. It is
 * started once, the first probe is attached, and a single tick is run. Before each test forty
 * ticks pass and the inventory is cleared, so a cooldown or item left by one test does not reach
 * the next.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client, the console's !use, !attack and !sneak go in through the client's keys (README, Start). */
class PlayerActionsClientTest {
    /**
     * Both probe classes are passed to game.probe as plain strings, so the compiler does not check
     * that these names match a class.
     */
    private static final String PROBE = "com.milelor.fwip.fabric.FabricProbe";
    private static final String CLIENT = "com.milelor.fwip.fabric.PlayerActionsClientProbe";
    /**
     * Static and shared by all tests, so state such as sneaking or a held item carries from one
     * test to the next unless a test undoes it.
     */
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
        game.probe(PROBE, "attach");
        game.ticks(1);
    }

    @BeforeEach
    void emptyHanded() {
        // Forty ticks let a cooldown started by the previous test run out before the inventory is
        // emptied.
        game.ticks(40);
        game.probe(PROBE, "clearInventory");
    }

    /**
     * Passes when any printed line contains the text, not when one equals it; the failure message
     * lists every printed line and is built only on failure.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void useKeyHeldDrawsTheBlowgunForALongBreath() {
        game.run("/fwip blowgun give @s reed", "/fwip dart give @s poison_dart 2", "!look 40 30 0");
        // The use key is held for 30 ticks, which the dart's state then shows as "long breath";
        // two darts were given, so one is still there after the shot.
        List<String> shot = game.run("!use 30");
        assertPrinted(shot, "Held the client's use key 30 ticks with 1 Reed Blowgun");
        assertPrinted(shot, "(worn 1 of 180) (cooling down)");
        assertTrue(((List<?>) game.probe(PROBE, "darts")).contains("poison_dart flying long breath"),
                () -> "darts: " + game.probe(PROBE, "darts"));
    }

    @Test
    void attackKeyHitsTheMobTheClientAimsAt() {
        game.run("/summon minecraft:husk 0 0 2");
        // Only the start of the health report is matched, so any amount of damage from the hit
        // passes.
        assertPrinted(game.run("!attack @e[type=minecraft:husk,limit=1]"), ": health 20.0 -> ");
    }

    @Test
    void hitchhikerRideIsAskedForBySneakingAndUsingABlowgun() {
        game.run("/summon minecraft:pig 0 0 3", "/fwip blowgun give @s elder", "/fwip dart give @s hitchhiker_dart 2",
                "!look 0 0.5 3", "!use");
        // Thirty ticks give the hitchhiker dart time to reach the pig; without sneaking the camera
        // has to stay on the player.
        game.ticks(30);
        assertEquals("player", game.probe(CLIENT, "camera"));
        assertPrinted(game.run("!sneak on"), "Sneaking (the client's sneak key)");
        // The finally block turns sneaking off even when the camera check fails, so later tests in
        // the shared game do not start out sneaking.
        try {
            game.run("!use");
            assertEquals("minecraft:pig", game.probe(CLIENT, "camera"));
        } finally {
            game.run("!sneak off");
        }
    }
}
