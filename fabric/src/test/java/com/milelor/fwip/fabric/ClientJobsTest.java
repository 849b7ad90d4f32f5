/*
 * Drives one shared client game through console lines and asserts on the text each line prints.
 * Slash lines are game commands, while lines starting with ! act on the client: keys, buttons,
 * frames and escapes. Every test uses the one game started in start, so state left by one test can
 * reach the next. Several tests therefore undo what they change at their end: held keys, config
 * values, effects and open screens.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Fabric: the client's screens, keys and HUD through the console's ! lines. */
class ClientJobsTest {
    /**
     * Shared by every test, so items given in earlier tests may still be in the hotbar when select
     * searches it.
     */
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // Mod Menu gives Fabric its mods list.
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--mods", "modmenu");
    }

    /**
     * Looks for a plain substring, not a pattern. On failure the message lists every printed line.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** Selects the first hotbar slot holding the item. */
    private static void select(String item) {
        // Tries slots 0 to 8 in order and joins each select line's printout, so the item name can
        // be found on any of its lines. With a blowgun in slot 2, the third try finds it and
        // leaves slot 2 selected.
        for (int slot = 0; slot < 9; slot++) {
            if (String.join("\n", game.run("!select " + slot)).contains(item)) return;
        }
        // Reached only when no slot's printout named the item; slot 8, the last one tried, is left
        // selected.
        throw new AssertionError("no " + item + " in the hotbar");
    }

    @Test
    void theNextDartKeySelectsThePouchsNextDart() {
        game.run("/give @s fwip:blowgun", "/fwip pouch fill @s");
        select("Blowgun");
        // The server's answer: the newly selected dart's name over the hotbar.
        List<String> pressed = game.run("!key next_dart");
        // The whole line must be two spaces, one capitalised word and "Dart", such as "  Poison
        // Dart".
        assertTrue(pressed.stream().anyMatch(line -> line.matches("  [A-Z][a-z]+ Dart")), () -> "" + pressed);
    }

    @Test
    void aBlowgunDrawShowsTheLongBreathAndTheSelectedDart() {
        game.run("/give @s fwip:blowgun", "/fwip pouch fill @s");
        select("Blowgun");
        // The use key stays down for 70 ticks so the frame is taken mid-draw; it is let go at the
        // end so later tests don't start with it held.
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
    void aValueChangedOnTheConfigScreenReachesTheServer() {
        assertPrinted(game.run("/fwip config"), "Screen: FwipConfigScreen");
        // The search narrows the list so the button labelled On belongs to barbed darts. Clicking
        // it flips the value, and the server then reports false.
        game.run("!type Search barbed darts");
        assertPrinted(game.run("!button On"), "Clicked \"On\"");
        assertPrinted(game.run("!esc"), "(the screen closed)");
        assertPrinted(game.run("/fwip config get barbedDarts"), "general.barbedDarts = false");
        // Puts the default back for the tests after this one.
        game.run("/fwip config reset barbedDarts");
    }

    /** The frame's entity pass draws the debug overlay's lines over a mob with a dart in it, and none once it is off. */
    @Test
    void theDebugOverlayShowsItsLinesOverTheMobsInAFrame() {
        // The poison dart goes into the witch's head, so the overlay has exactly one dart to
        // label.
        game.run("/fwip dart arena plain_dart", "/fwip dart stuck add @e[type=minecraft:witch,limit=1] poison_dart head");
        assertPrinted(game.run("/fwip debug overlay"), "Debug overlay on");
        List<String> frame = game.run("!frame");
        assertPrinted(frame, "Entity Witch at ");
        assertPrinted(frame, "name tag \"1 darts stuck\"");
        assertPrinted(frame, "Poison Dart, , head");
        // The command toggles, so a second call turns the overlay off; the witch is still drawn,
        // but without its darts-stuck tag.
        assertPrinted(game.run("/fwip debug overlay"), "Debug overlay off");
        List<String> off = game.run("!frame");
        assertPrinted(off, "Entity Witch at ");
        assertTrue(off.stream().noneMatch(line -> line.contains("darts stuck")), () -> "" + off);
    }

    @Test
    void theCreditsButtonShowsTheCredits() {
        game.run("/fwip config");
        assertPrinted(game.run("!button Credits"), "Screen: CreditsScreen \"Credits\"");
        assertPrinted(game.run("!frame"), "text \"• Mixin — SpongePowered\"");
        // One escape closes the credits screen and the next closes the config screen.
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
        // Holding pull_dart for 30 ticks pulls out the single dart added, leaving a count of 0.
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
        // Clears the 400-tick effect so later frames have no vignette.
        game.run("/fwip dart effect clear @s");
    }

    /** At the helm of a possessed house: the suck key sucks the mobs before it in, spit spits them out, release. */
    @Test
    void theHouseKeysSuckSpitAndRelease() {
        // Builds an oak box spanning x -28..-24 and z 20..24, hollows out -27..-25 by 21..23, and
        // opens a gap one block wide and two high in the z = 20 wall.
        game.run("/fill -28 0 20 -24 3 24 minecraft:oak_planks", "/fill -27 0 21 -25 2 23 minecraft:air",
                "/fill -26 0 20 -26 1 20 minecraft:air");
        // The position -28 1 22 lies in the box's west wall.
        assertPrinted(game.run("/fwip building possess -28 1 22"), "The building woke up");
        game.ticks(200);
        assertPrinted(game.run("/fwip building helm @s"), "Took the helm");
        // Group 1 is x and group 3 is z; y is read but unused, since the zombies are summoned at y
        // 0.
        Matcher at = Pattern.compile("health, at (-?\\d+), (-?\\d+), (-?\\d+)")
                .matcher(String.join("\n", game.run("/fwip building info @s")));
        if (!at.find()) fail("the house has no position");
        int x = Integer.parseInt(at.group(1));
        int z = Integer.parseInt(at.group(3));
        // One zombie is placed four blocks out on each side. For a house at 10, ?, -5 they land at
        // (10, -9), (14, -5), (10, -1) and (6, -5).
        for (int[] d : new int[][] {{0, -4}, {4, 0}, {0, 4}, {-4, 0}}) {
            game.run("/summon minecraft:zombie " + (x + d[0]) + " 0 " + (z + d[1]));
        }
        game.run("!key house_suck 100");
        // "[1-9]" asks for one to nine prisoners written as a single digit, and only four zombies
        // were summoned.
        Matcher held = Pattern.compile("Prisoners: ([1-9]) of").matcher(
                String.join("\n", game.run("/fwip building prisoners @s")));
        if (!held.find()) fail("the house sucked in no one");
        game.run("!key house_spit");
        // Spit gets 40 ticks to empty the house before the count must be 0.
        game.ticks(40);
        assertPrinted(game.run("/fwip building prisoners @s"), "Prisoners: 0 of");
        // After release, info must report that the player has no building.
        assertPrinted(game.run("!key release_building"), "Your building is released.");
        assertPrinted(game.run("/fwip building info @s"), "Player has no building");
    }

    /** The sneeze's camera kick reaches the frame's camera: its pitch leaves the player's by ten degrees or more. */
    @Test
    void aSneezeKicksTheCamera() {
        // Captures the pitch as a signed number with one decimal place, such as -12.5.
        Pattern pitch = Pattern.compile("  Camera at .*, pitch (-?\\d+\\.\\d), roll .*");
        Matcher own = pitch.matcher(String.join("\n", game.run("!frame")));
        if (!own.find()) fail("the frame printed no camera");
        game.run("/fwip dart effect sneezing_dart @s 200", "/fwip dart trigger @s sneezing_dart");
        // Takes 35 frames in one run call, so the kick is sampled across that span rather than at
        // one moment.
        List<String> frames = game.run(java.util.Collections.nCopies(35, "!frame").toArray(String[]::new));
        game.run("/fwip dart effect clear @s");
        Matcher kicked = pitch.matcher(String.join("\n", frames));
        float most = 0;
        // Keeps the largest absolute difference from the baseline: a baseline of 0.0 with frames
        // at -3.5 and 11.2 gives 11.2.
        while (kicked.find()) {
            most = Math.max(most, Math.abs(Float.parseFloat(kicked.group(1)) - Float.parseFloat(own.group(1))));
        }
        // Copied because most is reassigned in the loop, so the message lambda cannot capture it.
        float kick = most;
        assertTrue(kick >= 10, () -> "the camera's pitch moved " + kick + " degrees: " + frames);
    }

    @Test
    void theOptionsScreensFwipButtonOpensTheConfigScreen() {
        // Escape in play opens the game menu (the screens left open go first).
        List<String> menu = game.run("!esc");
        // Up to four more presses close screens left open by earlier tests until Escape reaches
        // play, so five presses in all at most.
        for (int i = 0; i < 4 && menu.stream().noneMatch(l -> l.contains("Pressed Escape in play")); i++) {
            menu = game.run("!esc");
        }
        assertPrinted(menu, "Screen: PauseScreen \"Game Menu\"");
        assertPrinted(game.run("!button Options..."), "buttons: [Open the Fwip settings]");
        assertPrinted(game.run("!button Open the Fwip settings"), "Screen: FwipConfigScreen");
        // Three escapes back out of the config screen, the options screen and the game menu.
        game.run("!esc", "!esc", "!esc");
    }
}
