/*
 * Drives one Forge game, started in this process with its client, through console lines: a "/"
 * line is a server command, a "!" line acts as the client, and each run returns the lines it
 * printed for the asserts to search. Every test shares that game, so inventory, world, config and
 * open screens carry over, and tests that open a screen, hold a key, change a value or turn the
 * overlay on undo it before they end.
 */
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
        // --client runs the client in the same process; a development run names both mixin configs
        // here.
        game = new InProcessGame("standin.forge.ForgeLaunch", "--client", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json");
    }

    /**
     * Passes if any printed line contains the text anywhere; the message is built only on failure.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** Selects the first hotbar slot holding the item. */
    private static void select(String item) {
        // Tries slots 0 to 8 in turn and stops at the first whose printed answer names the item,
        // leaving it selected; if none does, the test fails.
        for (int slot = 0; slot < 9; slot++) {
            if (String.join("\n", game.run("!select " + slot)).contains(item)) return;
        }
        throw new AssertionError("no " + item + " in the hotbar");
    }

    @Test
    void theNextDartKeySelectsThePouchsNextDart() {
        game.run("/give @s fwip:blowgun", "/fwip pouch fill @s");
        select("Blowgun");
        // The server's answer: the newly selected dart's name over the hotbar.
        List<String> pressed = game.run("!key next_dart");
        // The answer is an indented one-word name and Dart, as "  Poison Dart"; a longer name such
        // as "Fishing Reality Dart" would not match.
        assertTrue(pressed.stream().anyMatch(line -> line.matches("  [A-Z][a-z]+ Dart")), () -> "" + pressed);
    }

    @Test
    void aBlowgunDrawShowsTheLongBreathAndTheSelectedDart() {
        game.run("/give @s fwip:blowgun", "/fwip pouch fill @s");
        select("Blowgun");
        // Use stays held across the 70 ticks so the frame is drawn mid-draw; it is let go at the
        // end so later tests start with the key up.
        game.run("!key use down");
        game.ticks(70);
        List<String> frame = game.run("!frame");
        assertPrinted(frame, "HUD layer fwip:long_breath:");
        assertPrinted(frame, "sprite minecraft:hud/air x3");
        assertPrinted(frame, "HUD layer fwip:selected_dart:");
        assertPrinted(frame, "item 64 ");
        game.run("!key use up");
    }

    @Test
    void holdingUseReelsAFishingRealityLine() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s fishing_reality_dart 1");
        select("Fishing Reality Dart");
        game.run("!swap");
        select("Elder Blowgun");
        game.run("!look 0.5 -0.5 5.5");
        assertPrinted(game.run("!use 5"), "New: Fishing Line at ");
        // Cooled down, the blowgun would draw again were the client's click not refused while the line is out.
        game.ticks(40);
        game.run("!use 100");
        assertPrinted(game.run("!click -999"), " Stone");
        game.run("!close");
    }

    @Test
    void aValueChangedOnTheConfigScreenReachesTheServer() {
        // Typing into the search field brings the barbed-darts option on view; clicking its On
        // button makes the server's value false once the screen closes.
        game.run("/fwip config", "!type Search barbed darts");
        assertPrinted(game.run("!button On"), "Clicked \"On\"");
        game.run("!esc");
        assertPrinted(game.run("/fwip config get barbedDarts"), "general.barbedDarts = false");
        // Puts the value back for the other tests.
        game.run("/fwip config reset barbedDarts");
    }

    /** The frame's entity pass draws the debug overlay's lines over a mob with a dart in it, and the dart's model. */
    @Test
    void theDebugOverlayShowsItsLinesAndTheStuckDartOverTheMob() {
        // A still zombie to the west, out of the way of what the other tests look at and use.
        game.run("/summon minecraft:zombie -5.5 0 0.5 {NoAI:1b}",
                "/fwip dart stuck add @e[type=minecraft:zombie,limit=1] plain_dart head true");
        assertPrinted(game.run("/fwip debug overlay"), "Debug overlay on");
        game.run("!look -5.5 1 0.5");
        List<String> frame = game.run("!frame");
        int zombie = frame.indexOf(frame.stream().filter(line -> line.startsWith("  Entity Zombie at ")).findFirst()
                .orElseThrow(() -> new AssertionError("no zombie in " + frame)));
        List<String> drawn = frame.subList(zombie, Math.min(zombie + 5, frame.size()));
        assertPrinted(drawn, "Plain Dart, barbed, head, ");
        assertPrinted(drawn, "name tag \"1 darts stuck\"");
        // The zombie's own model and the Stuck Dart layer's dart.
        assertPrinted(drawn, "models 2, ");
        // The second overlay command turns it off again, and the look goes back along +Z.
        game.run("/fwip debug overlay", "!look 0.5 1.6 10.5");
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
        game.run("/fwip pouch fill @s");
        select("Dart Pouch");
        assertPrinted(game.run("!use"), "Screen: DartPouchScreen \"Dart Pouch\", the open menu's screen");
        assertPrinted(game.run("!esc"), "(the screen closed)");
    }

    @Test
    void thePullKeyPullsADartStuckInThePlayer() {
        // The key is held 30 ticks, and the one dart added must be gone after it.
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

    @Test
    void theOptionsScreensFwipButtonOpensTheConfigScreen() {
        // Escape in play opens the game menu (the screens left open go first).
        List<String> menu = game.run("!esc");
        // Each escape closes one screen left open before the game menu comes; at most five escapes
        // in all are tried.
        for (int i = 0; i < 4 && menu.stream().noneMatch(l -> l.contains("Pressed Escape in play")); i++) {
            menu = game.run("!esc");
        }
        assertPrinted(menu, "Screen: PauseScreen \"Game Menu\"");
        assertPrinted(game.run("!button Options..."), "buttons: [Open the Fwip settings]");
        assertPrinted(game.run("!button Open the Fwip settings"), "Screen: FwipConfigScreen");
        // Closes the config screen, the options screen and the game menu.
        game.run("!esc", "!esc", "!esc");
    }
}
