package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Fabric: the client's screens, keys and HUD through the console's ! lines. */
class ClientJobsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void aValueChangedOnTheConfigScreenReachesTheServer() {
        assertPrinted(game.run("/fwip config"), "Screen: FwipConfigScreen");
        game.run("!type Search barbed darts");
        assertPrinted(game.run("!button On"), "Clicked \"On\"");
        assertPrinted(game.run("!esc"), "(the screen closed)");
        assertPrinted(game.run("/fwip config get barbedDarts"), "general.barbedDarts = false");
        game.run("/fwip config reset barbedDarts");
    }

    @Test
    void theCreditsButtonShowsTheCredits() {
        game.run("/fwip config");
        assertPrinted(game.run("!button Credits"), "Screen: CreditsScreen \"Credits\"");
        assertPrinted(game.run("!frame"), "text \"• Mixin — SpongePowered\"");
        game.run("!esc", "!esc");
    }

    @Test
    void usingThePouchOpensItsScreen() {
        game.run("/give @s fwip:dart_pouch");
        for (int slot = 0; slot < 9; slot++) {
            if (String.join("\n", game.run("!select " + slot)).contains("Dart Pouch")) break;
        }
        List<String> opened = game.run("!use");
        assertPrinted(opened, "Menu: Dart Pouch");
        assertPrinted(opened, "Screen: DartPouchScreen \"Dart Pouch\", the open menu's screen");
        List<String> closed = game.run("!esc");
        assertPrinted(closed, "(the menu closed)");
        assertPrinted(closed, "(the screen closed)");
    }

    @Test
    void thePullKeyPullsADartStuckInThePlayer() {
        game.run("/fwip dart stuck add @s plain_dart body");
        assertPrinted(game.run("!key pull_dart 30"), "Let go of key.fwip.pull_dart after 30 ticks");
        assertPrinted(game.run("/fwip dart stuck list @s"), "Player has 0 darts stuck");
    }

    @Test
    void aSleepyPlayerSeesTheVignette() {
        game.run("/fwip dart effect sleepy_dart @s 400");
        game.ticks(5);
        List<String> frame = game.run("!frame");
        assertPrinted(frame, "HUD layer fwip:sleepy_vignette:");
        assertPrinted(frame, "texture minecraft:textures/misc/vignette.png");
        game.run("/fwip dart effect clear @s");
    }
}
