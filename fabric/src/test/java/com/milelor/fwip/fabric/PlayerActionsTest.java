package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The mod's item jobs on Fabric, done as a player does them: the console's ! lines (README, Start). */
class PlayerActionsTest {
    private static final String PROBE = "com.milelor.fwip.fabric.FabricProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch");
        game.probe(PROBE, "attach");
        game.ticks(1);
    }

    /** Each test starts with empty hands and inventory (its first item goes to hotbar slot 0), cooldowns over. */
    @BeforeEach
    void emptyHanded() {
        game.ticks(40);
        game.run("!select 0");
        game.probe(PROBE, "clearInventory");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** The types of the darts in the world, one entry per dart. */
    private static List<String> dartTypes() {
        List<String> types = new java.util.ArrayList<>();
        for (Object dart : (List<?>) game.probe(PROBE, "darts")) types.add(dart.toString().split(" ")[0]);
        return types;
    }

    @Test
    void eachBlowgunTierDrawsFiresWearsAndCoolsDown() {
        for (String tier : List.of("blowgun", "reed", "elder")) {
            game.probe(PROBE, "clearInventory");
            game.run("/fwip blowgun give @s " + tier, "/fwip dart give @s plain_dart 2", "!look 40 20 0");
            List<String> shot = game.run("!use 3");
            assertPrinted(shot, "Let go after 3 ticks; main hand: 1 ");
            assertPrinted(shot, "(worn 1 of ");
            assertPrinted(shot, "New: Dart at ");
            assertPrinted(game.run("!use"), "(main hand): pass");
            assertEquals(1, game.probe(PROBE, "count", "fwip:plain_dart"), tier);
        }
    }

    @Test
    void blowgunFiresTheOffHandFirstThenThePouchThenTheInventory() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s poison_dart 1", "/fwip pouch fill @s",
                "/fwip dart give @s tar_dart 1", "!select 1", "!swap", "!select 0", "!look 40 30 0");
        List<String> fired = new java.util.ArrayList<>();
        for (int shot = 0; shot < 3; shot++) {
            if (shot == 2) {
                // The pouch (hotbar slot 2, menu slot 29) is thrown out of the inventory screen.
                game.run("!click 29", "!click -999", "!close");
            }
            List<String> before = dartTypes();
            assertPrinted(game.run("!use"), "Let go after 0 ticks");
            List<String> now = dartTypes();
            before.forEach(now::remove);
            fired.addAll(now);
            game.ticks(30);
        }
        assertEquals(List.of("poison_dart", "plain_dart", "tar_dart"), fired);
    }

    @Test
    void fishingRealityDartCastsALineThatReels() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s fishing_reality_dart 1", "!select 1", "!swap",
                "!select 0", "!look 0 -1 8");
        assertPrinted(game.run("!use 5"), "New: Fishing Line at ");
        assertPrinted(game.run("/fwip fishing reel @s 40"), "Player reels for 40 ticks");
    }

    @Test
    void pouchOpensItsEightSlotMenuAndKeepsWhatIsTakenOut() {
        game.run("/fwip pouch fill @s");
        List<String> menu = game.run("!use");
        assertPrinted(menu, "Menu: Dart Pouch (44 slots)");
        assertPrinted(menu, "slot 7: 64 Puppeteer Dart");
        game.run("!click 1 shift", "!close");
        List<String> again = game.run("!use");
        assertFalse(again.stream().anyMatch(l -> l.contains("slot 1: ")), () -> "printed: " + again);
        assertPrinted(again, "64 Poison Dart");
        game.run("!close");
    }
}
