/*
 * Uses the mod's items as a player would, by typing console lines into one game shared by every
 * test and asserting on the printed lines, on the darts and item counts FabricProbe returns, and
 * on the food level PlayerActionsProbe reads and sets. Setup attaches both probes and turns off
 * the client-mod requirement once. Before each test forty ticks pass, hotbar slot 0 is selected
 * and the inventory is cleared, so the first item given lands in the main hand. Tests that open a
 * menu or change a config value undo it in a finally block, because the next test runs in the same
 * game.
 */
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
    /**
     * Named by string like the other probe and attached in setup, so foodLevel can be read and set
     * later.
     */
    private static final String FOOD = "com.milelor.fwip.fabric.PlayerActionsProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // Started without the client flag, so nothing answers the mod's handshake and the config
        // line below is needed.
        game = new InProcessGame("standin.fabric.FabricLaunch");
        game.probe(PROBE, "attach");
        game.probe(FOOD, "attach");
        // No client answers the handshake here: the player stays all the same.
        game.run("/fwip config set requireClientMod false");
    }

    /** Each test starts with empty hands and inventory (its first item goes to hotbar slot 0), cooldowns over. */
    @BeforeEach
    void emptyHanded() {
        game.ticks(40);
        // The hotbar slot is set back to 0 before clearing, so the slot a test selected does not
        // stay selected.
        game.run("!select 0");
        game.probe(PROBE, "clearInventory");
    }

    /**
     * Matches a substring of any printed line; the failure message lists every printed line.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** The types of the darts in the world, one entry per dart. */
    private static List<String> dartTypes() {
        // Each probe entry starts with the dart's type before the first space: "poison_dart flying
        // long breath" gives "poison_dart".
        List<String> types = new java.util.ArrayList<>();
        for (Object dart : (List<?>) game.probe(PROBE, "darts")) types.add(dart.toString().split(" ")[0]);
        return types;
    }

    @Test
    void eachBlowgunTierDrawsFiresWearsAndCoolsDown() {
        // All three tiers share one test, and @BeforeEach runs only once for it, so the inventory
        // is cleared at the top of each round.
        for (String tier : List.of("blowgun", "reed", "elder")) {
            game.probe(PROBE, "clearInventory");
            game.run("/fwip blowgun give @s " + tier, "/fwip dart give @s plain_dart 2", "!look 40 20 0");
            List<String> shot = game.run("!use 3");
            assertPrinted(shot, "Let go after 3 ticks; main hand: 1 ");
            assertPrinted(shot, "(worn 1 of ");
            assertPrinted(shot, "New: Dart at ");
            // Used again at once, the blowgun is still cooling down and passes, so of the two
            // darts given exactly one is left; the tier is the failure message.
            assertPrinted(game.run("!use"), "(main hand): pass");
            assertEquals(1, game.probe(PROBE, "count", "fwip:plain_dart"), tier);
        }
    }

    @Test
    void blowgunFiresTheOffHandFirstThenThePouchThenTheInventory() {
        // The poison dart in slot 1 is swapped into the off hand, the pouch sits in hotbar slot 2
        // and the tar dart follows it in the inventory, with the blowgun selected in slot 0.
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s poison_dart 1", "/fwip pouch fill @s",
                "/fwip dart give @s tar_dart 1", "!select 1", "!swap", "!select 0", "!look 40 30 0");
        List<String> fired = new java.util.ArrayList<>();
        // The first shot takes the off-hand poison dart and the second a plain dart from the
        // pouch; once the pouch is thrown out, the third takes the tar dart.
        for (int shot = 0; shot < 3; shot++) {
            if (shot == 2) {
                // The pouch (hotbar slot 2, menu slot 29) is thrown out of the inventory screen.
                game.run("!click 29", "!click -999", "!close");
            }
            List<String> before = dartTypes();
            assertPrinted(game.run("!use"), "Let go after 0 ticks");
            List<String> now = dartTypes();
            // Each remove drops one matching entry, so a second dart of a type already in the
            // world still counts: before [plain_dart], now [plain_dart, plain_dart] leaves
            // [plain_dart].
            before.forEach(now::remove);
            fired.addAll(now);
            // Thirty ticks let the cooldown end, since a second use made at once passes without
            // firing.
            game.ticks(30);
        }
        assertEquals(List.of("poison_dart", "plain_dart", "tar_dart"), fired);
    }

    @Test
    void fishingRealityDartCastsALineThatReels() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s fishing_reality_dart 1", "!select 1", "!swap",
                "!select 0", "!look 0 -1 8");
        // Drawn for five ticks and aimed down ahead, the dart spawns a Fishing Line, which the
        // reel command then pulls.
        assertPrinted(game.run("!use 5"), "New: Fishing Line at ");
        assertPrinted(game.run("/fwip fishing reel @s 40"), "Player reels for 40 ticks");
    }

    @Test
    void pouchOpensItsEightSlotMenuAndKeepsWhatIsTakenOut() {
        game.run("/fwip pouch fill @s");
        List<String> menu = game.run("!use");
        assertPrinted(menu, "Menu: Dart Pouch (44 slots)");
        assertPrinted(menu, "slot 7: 64 Puppeteer Dart");
        // Shift-clicking pouch slot 1 moves its stack out; when reopened, slot 1 is no longer
        // printed while a 64 Poison Dart stack still is, so the darts were kept.
        game.run("!click 1 shift", "!close");
        List<String> again = game.run("!use");
        assertFalse(again.stream().anyMatch(l -> l.contains("slot 1: ")), () -> "printed: " + again);
        assertPrinted(again, "64 Poison Dart");
        // Closed so the next test does not start with the pouch menu open.
        game.run("!close");
    }

    @Test
    void barbingKitBarbsDartsThroughSlotClicks() {
        game.run("/give @s fwip:barbing_kit", "/fwip dart give @s plain_dart 8");
        // The inventory screen: hotbar slots 0 and 1 are its slots 27 and 28.
        game.run("!click 27");
        // The kit was picked onto the cursor from slot 27; a right-click on slot 28 barbs all 8
        // darts there and leaves the worn kit on the cursor.
        List<String> barbed = game.run("!click 28 right");
        assertPrinted(barbed, "slot 28: 8 Barbed Plain Dart [fwip:barbed]");
        assertPrinted(barbed, "cursor: 1 Barbing Kit (worn 1 of ");
        // The kit goes back to slot 27 before closing the screen.
        game.run("!click 27", "!close");
    }

    @Test
    void dartWhistleRecallsPorcupineDarts() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s porcupine_dart 1", "/give @s fwip:dart_whistle",
                "!look 0 0 4", "!use");
        game.ticks(30);
        assertEquals(0, game.probe(PROBE, "count", "fwip:porcupine_dart"));
        assertPrinted(game.run("!select 2", "!use"), "Used 1 Dart Whistle (main hand): success");
        game.ticks(40);
        assertEquals(1, game.probe(PROBE, "count", "fwip:porcupine_dart"));
    }

    @Test
    void pocketDartPocketsAMobAndThePocketedDartLetsItOut() {
        String rabbit = "@e[type=minecraft:rabbit,limit=1]";
        // The pocketed dart pops out where the dart hit, at a random slant, up to a block away; the player does not
        // walk, so the rabbit stands close and the dart hits it low, a quarter block ahead: it lands within reach.
        game.run("/summon minecraft:rabbit 0.0 0 0.8 {NoAI:1b}", "/fwip blowgun give @s elder",
                "/fwip dart give @s pocket_dart 1", "!select 1", "!swap", "!select 0", "!look 0 0 0.3", "!use");
        // Sixty ticks let the dart hit, the rabbit be pocketed and the dropped pocketed dart come
        // back within reach.
        game.ticks(60);
        // "No entity was found" means the rabbit is gone from the world; the pocketed dart is then
        // counted as the single item holding it.
        assertPrinted(game.run("!interact " + rabbit), "No entity was found");
        assertEquals(1, game.probe(PROBE, "count", "fwip:pocketed_dart"));
        // The pocketed dart is moved into the off hand and fired straight ahead, and the rabbit
        // answering the interaction shows it came back out.
        game.run("!select 1", "!swap", "!select 0", "!look 0 0 3", "!use");
        game.ticks(30);
        assertPrinted(game.run("!interact " + rabbit), "Interacted with Rabbit");
    }

    @Test
    void craftingTableCraftsPlainAndBarbedDarts() {
        game.run("/setblock 2 0 2 minecraft:crafting_table", "/give @s minecraft:feather", "/give @s minecraft:bamboo");
        assertPrinted(game.run("!useon 2 0 2 up"), "Menu: container.crafting (46 slots)");
        // Slots: 0 the result, 1-9 the grid, 37-45 the hotbar.
        game.run("!click 37", "!click 1", "!click 38");
        assertPrinted(game.run("!click 4"), "slot 0: 8 Plain Dart");
        game.run("!click 0 shift");
        assertEquals(8, game.probe(PROBE, "count", "fwip:plain_dart"));
        game.run("/give @s minecraft:iron_nugget", "/fwip config set barbedDarts false");
        try {
            // Four right-clicks leave one item from the slot 45 stack in each of grid slots 1, 3,
            // 4 and 6, and the rest goes back to 45; the nugget from 37 then goes into grid slot
            // 2.
            game.run("!click 45", "!click 1 right", "!click 3 right", "!click 4 right", "!click 6 right", "!click 45",
                    "!click 37");
            List<String> disabled = game.run("!click 2");
            // With barbedDarts false the same grid must give no result line at all.
            assertFalse(disabled.stream().anyMatch(l -> l.contains("slot 0: ")), () -> "printed: " + disabled);
            // The nugget is taken back before the config is turned on, and placing it again gives
            // the 4 barbed darts from the four single ones.
            game.run("!click 2", "/fwip config set barbedDarts true");
            assertPrinted(game.run("!click 2"), "slot 0: 4 Barbed Plain Dart [fwip:barbed]");
            assertPrinted(game.run("!click 0 shift"), "4 Barbed Plain Dart [fwip:barbed]");
        } finally {
            // Closing returns the grid's items and the config reset stops the setting from
            // reaching later tests.
            game.run("!close", "/fwip config reset barbedDarts");
        }
    }

    @Test
    void fletcherSellsDartsForEmeraldsUntilItsOfferRunsOut() {
        // Behind the player, out of the other tests' line of fire.
        game.run("/give @s minecraft:emerald 40",
                "/summon minecraft:villager 0 0 -4 {VillagerData:{profession:\"minecraft:fletcher\"}}",
                "!interact @e[type=minecraft:villager,limit=1,sort=nearest]");
        try {
            // Offer 0 gives 16 plain darts; shift-clicking buys until the offer's 16 uses are
            // gone.
            assertPrinted(game.run("!trade 0"), "slot 2: 16 Plain Dart");
            List<String> sold = game.run("!click 2 shift");
            assertPrinted(sold, "-> 16 Plain Dart (16 of 16 uses)");
            assertPrinted(sold, "trader experience: 32");
            // Once the offer is used up, a click yields neither a result slot nor a cursor stack.
            List<String> refused = game.run("!click 2");
            assertFalse(refused.stream().anyMatch(l -> l.contains("slot 2: ") || l.contains("cursor: ")),
                    () -> "printed: " + refused);
        } finally {
            game.run("!close");
        }
        // Sixteen trades of 16 darts give 256 darts, and 40 emeralds less the 32 spent leave 8,
        // two per trade.
        assertEquals(256, game.probe(PROBE, "count", "fwip:plain_dart"));
        assertEquals(8, game.probe(PROBE, "count", "minecraft:emerald"));
    }

    @Test
    void moonJellyIsEatenForNightVision() {
        game.run("/give @s fwip:moon_jelly");
        // The use key is held 40 ticks but eating ends after 32, and the single jelly leaves the
        // main hand empty.
        assertPrinted(game.run("!use 40"), "Done using after 32 ticks; main hand: nothing");
        assertTrue(((List<?>) game.probe(PROBE, "effects", false)).contains("minecraft:night_vision"));
    }

    @Test
    void goldenTomatoFeedsOnlyAHungryPlayer() {
        game.run("/give @s fwip:golden_tomato");
        // At full food the tomato cannot be eaten; after the food level is set to 10, eating it
        // raises it to 16, six points.
        assertPrinted(game.run("!use 40"), "Used 1 Golden Tomato (main hand): fail");
        game.probe(FOOD, "foodLevel", 10);
        assertPrinted(game.run("!use 40"), "Done using after 32 ticks; main hand: nothing");
        assertEquals(16, game.probe(FOOD, "foodLevel"));
    }

    @Test
    void pocketCritterHopsAboutTheInventory() {
        game.run("/summon minecraft:chicken 0 0 3");
        assertPrinted(game.run("/fwip dart critter pocket @e[type=minecraft:chicken,limit=1] @s"), "into slot 0");
        boolean hopped = false;
        // Up to 20 rounds of 20 ticks, 400 in all; each round reads the screen printout for slot
        // 27, which is hotbar slot 0, and stops once the critter has left it.
        for (int round = 0; round < 20 && !hopped; round++) {
            game.ticks(20);
            hopped = game.run("!click -999", "!close").stream().noneMatch(l -> l.contains("slot 27: 1 Pocket "));
        }
        assertTrue(hopped, "the critter stayed in hotbar slot 0");
    }

    @Test
    void capturedSoundIsBottledFromANoteAndPlayedBack() {
        String pig = "@e[type=minecraft:pig,limit=1]";
        // The pig is hit with a sound tax dart and made to drop its ambient note, which the bottle
        // given last collects.
        game.run("/summon minecraft:pig 0 0 2", "/fwip dart hit sound_tax_dart " + pig,
                "/fwip dart soundtax make " + pig + " ambient", "/give @s minecraft:glass_bottle");
        try {
            assertPrinted(game.run("!interact @e[type=fwip:floating_note,limit=1,sort=nearest]"),
                    "Interacted with Floating Note (main hand): success");
            assertPrinted(game.run("!use"), "Used 1 Captured Sound [fwip:captured_sound] (main hand): success");
            // Played back at once, the captured sound is cooling down and passes.
            assertPrinted(game.run("!use"), "(cooling down) (main hand): pass");
        } finally {
            // The pig wanders on: untaxed, a later test's dart that hits it fires no sound spikes about.
            game.run("/fwip dart effect clear " + pig);
        }
    }

    @Test
    void healthBarIsTakenAndSnappedToKillItsMob() {
        String cow = "@e[type=minecraft:cow,limit=1]";
        game.run("/summon minecraft:cow 2 0 0", "/fwip dart hit health_bar_dart " + cow,
                "/fwip dart healthbar loose " + cow);
        // Taking the loose health bar needs nothing in hand; using it then snaps the bar.
        assertPrinted(game.run("!interact @e[type=fwip:health_bar,limit=1]"), "(main hand): success");
        assertPrinted(game.run("!use"), "Health Bar [fwip:health_bar] (main hand): success");
        game.ticks(30);
        // Thirty ticks after the snap the cow is gone from the world.
        assertPrinted(game.run("!interact " + cow), "No entity was found");
    }

    @Test
    void photographIsTakenDownAndHungOnAWall() {
        game.run("/summon minecraft:sheep -2 0 0", "/fwip dart hit camera_dart @e[type=minecraft:sheep,limit=1]");
        game.ticks(10);
        // The photograph is taken down by an interaction made while sneaking; the finally block
        // turns sneaking off even on failure.
        game.run("!sneak on");
        try {
            assertPrinted(game.run("!interact @e[type=fwip:photograph,limit=1]"), "(main hand): success");
        } finally {
            game.run("!sneak off");
        }
        // A stone wall across z = 5 gives the photograph a face to hang on: north of block 0 1 5
        // faces the player.
        game.run("/fill -3 0 5 3 4 5 minecraft:stone");
        List<String> hung = game.run("!useon 0 1 5 north");
        assertPrinted(hung, "on Stone at 0 1 5 north: success");
        assertPrinted(hung, "New: Photograph at ");
    }

    @Test
    void mimeBlockIsPlaced() {
        game.run("/give @s fwip:mime_block");
        // Used on the top face of the ground block at y = -1, the mime block goes into -4 0 -4,
        // which the probe then reads.
        assertPrinted(game.run("!useon -4 -1 -4 up"), "Used 1 Mime Block (main hand) on Stone");
        assertEquals("fwip:mime_block", game.probe(PROBE, "block", -4, 0, -4));
    }

    @Test
    void pouchOpenedFromTheOffHandGivesUpItsLastSlot() {
        game.run("/fwip pouch fill @s", "!swap");
        // Opened from the off hand, the pouch shows its last slot, 7; after a shift-click takes
        // that stack out, reopening must no longer print slot 7.
        assertPrinted(game.run("!use offhand"), "slot 7: 64 Puppeteer Dart");
        game.run("!click 7 shift", "!close");
        List<String> again = game.run("!use offhand");
        assertFalse(again.stream().anyMatch(l -> l.contains("slot 7: ")), () -> "printed: " + again);
        game.run("!close");
    }
}
