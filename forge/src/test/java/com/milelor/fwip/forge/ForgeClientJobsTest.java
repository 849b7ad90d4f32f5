package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Forge: the client's screens, keys and HUD through the console's ! lines. */
class ForgeClientJobsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.forge.ForgeLaunch", "--client", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void aValueChangedOnTheConfigScreenReachesTheServer() {
        game.run("/fwip config", "!type Search barbed darts");
        assertPrinted(game.run("!button On"), "Clicked \"On\"");
        game.run("!esc");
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
    void theModsListsConfigButtonOpensTheConfigScreen() {
        assertPrinted(game.run("!modconfig"), "Screen: FwipConfigScreen \"Fwip Settings\"");
        assertPrinted(game.run("!button Done"), "(the screen closed)");
    }

    @Test
    void usingThePouchOpensItsScreen() {
        game.run("/give @s fwip:dart_pouch");
        for (int slot = 0; slot < 9; slot++) {
            if (String.join("\n", game.run("!select " + slot)).contains("Dart Pouch")) break;
        }
        assertPrinted(game.run("!use"), "Screen: DartPouchScreen \"Dart Pouch\", the open menu's screen");
        assertPrinted(game.run("!esc"), "(the screen closed)");
    }

    @Test
    void thePullKeyPullsADartStuckInThePlayer() {
        game.run("/fwip dart stuck add @s plain_dart body", "!key pull_dart 30");
        assertPrinted(game.run("/fwip dart stuck list @s"), "Player has 0 darts stuck");
    }

    @Test
    void aSleepyPlayerSeesTheVignette() {
        game.run("/fwip dart effect sleepy_dart @s 400");
        game.ticks(5);
        assertPrinted(game.run("!frame"), "texture minecraft:textures/misc/vignette.png");
        game.run("/fwip dart effect clear @s");
    }
}
