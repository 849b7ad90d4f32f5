package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.launch.boot.InProcessGame;

/**
 * Feature items on Fabric, from the console's lines alone: the water bottle's cure, trophy, amber cocoon, stolen
 * action. The player stands at the origin until a dart hits it, so the cocoon, dropped at the player's side to be
 * picked up, comes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeatureItemsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch");
        game.run("/fwip config set requireClientMod false");
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** Selects the hotbar slot whose item shows this text, as the player scrolls to it. */
    private static void select(String shown) {
        for (int slot = 0; slot < 9; slot++) {
            if (game.run("!select " + slot).stream().anyMatch(l -> l.contains(": " + shown))) return;
        }
        fail("no " + shown + " in the hotbar");
    }

    @Test
    @Order(1)
    void anAmberDartSealsAWeakPigThatAPickaxeTakesAsACocoonToPlaceAndOpen() {
        game.run("/summon minecraft:pig ~-1 ~ ~ {Health:1f}", "/give @s minecraft:iron_pickaxe");
        game.run("/fwip dart hit amber_dart @e[type=minecraft:pig,x=-1,y=0,z=0,sort=nearest,limit=1]");
        select("1 Iron Pickaxe");
        List<String> broken = game.run("!break -1 0 0");
        assertPrinted(broken, "Broke Amber Cocoon at -1 0 0");
        assertPrinted(broken, "New: 1 Amber Cocoon with Pig [fwip:amber_mob] (item)");
        game.ticks(20);
        select("1 Amber Cocoon with Pig");
        assertPrinted(game.run("!useon -4 -1 4 up"), "on Stone at -4 -1 4 up: success");
        select("nothing");
        List<String> opened = game.run("!useon -4 0 4 up");
        assertPrinted(opened, "on Amber Cocoon at -4 0 4 up: success");
        assertPrinted(opened, "New: Pig at -3.5 0.0 4.5");
    }

    @Test
    @Order(2)
    void aBatRobbedOfItsFlightGivesAStolenActionDartThatLendsTheSheepItHits() {
        game.run("/summon minecraft:bat ~3 ~3 ~");
        String bat = "@e[type=minecraft:bat,limit=1]";
        assertPrinted(game.run("/fwip dart theft steal " + bat), "Bat is not marked");
        // Marked, the bat is robbed at once: it is flying.
        game.run("/fwip dart hit animation_theft_dart " + bat);
        game.run("/fwip blowgun give @s blowgun", "/summon minecraft:sheep 0 0 3");
        select("1 Stolen Action: Bat flight");
        select("1 Blowgun");
        game.run("!look 0 0.6 3");
        assertPrinted(game.run("!use 20"), "New: Dart at ");
        game.ticks(5);
        assertPrinted(game.run("/fwip dart effect list @e[type=minecraft:sheep,limit=1]"),
                "Animation Theft Borrowed ");
    }

    @Test
    @Order(3)
    void aWaterBottleGivenWithItsComponentCuresHiccupsWhenDrunk() {
        // Hiccups come 40 to 60 ticks apart here, so none cuts short the 32-tick drink begun just after the hit.
        game.run("/fwip config set hiccup_dart.minInterval 40");
        assertPrinted(game.run("/give @s minecraft:potion[potion_contents={potion:\"minecraft:water\"}]"),
                "Gave 1 [Water Bottle] to Player");
        select("1 Water Bottle");
        game.run("/fwip dart hit hiccup_dart @s");
        assertPrinted(game.run("/fwip dart effect list @s"), "Hiccup 1: ");
        assertPrinted(game.run("!use 40"), "Done using after 32 ticks; main hand: 1 Glass Bottle");
        assertPrinted(game.run("/fwip dart effect list @s"), "Player has 0 dart effects");
        game.run("/fwip config reset hiccup_dart.minInterval");
    }

    @Test
    @Order(4)
    void giveRefusesAnUnknownRepeatedMalformedOrUnclosedComponent() {
        assertPrinted(game.run("/give @s minecraft:potion[fizz=1]"), "Unknown item component 'minecraft:fizz'");
        assertPrinted(game.run("/give @s minecraft:potion[potion_contents={},potion_contents={}]"),
                "Item component 'minecraft:potion_contents' was repeated");
        assertPrinted(game.run("/give @s minecraft:potion[potion_contents={potion:\"minecraft:lemonade\"}]"),
                "Malformed 'minecraft:potion_contents' component");
        assertPrinted(game.run("/give @s minecraft:potion[potion_contents={}"), "Expected ']'");
    }

    @Test
    @Order(5)
    void aMinibossKillDropsItsTrophyWhichKeepsItsBossWhenPlacedAndBroken() {
        // The boss gets a tenth of its health, so one dart kills it where it stands, at the player's feet, before
        // any of its abilities is ready; no extra loot lands in the hotbar.
        game.run("/fwip config set harmlessHealth 0.1", "/fwip config set hostileHealth 0.1",
                "/fwip config set hugeLoot false", "/summon minecraft:cow ~ ~ ~ {NoAI:1b}");
        String boss = "@e[type=minecraft:cow,limit=1]";
        List<String> named = game.run("/fwip dart miniboss phase " + boss);
        String name = named.get(named.size() - 1).trim().replace(" enters its second phase", "");
        game.run("/fwip dart trigger " + boss + " second_phase_dart", "/fwip dart hit plain_dart " + boss);
        assertPrinted(game.run("/fwip dart hit plain_dart " + boss), "No entity was found");
        game.ticks(20);
        select("1 Trophy: " + name + " [fwip:trophy]");
        assertPrinted(game.run("!useon 1 -1 -3 up"), "on Stone at 1 -1 -3 up: success");
        List<String> broken = game.run("!break 1 0 -3");
        assertPrinted(broken, "Broke Trophy at 1 0 -3");
        assertPrinted(broken, "New: 1 Trophy: " + name + " [fwip:trophy] (item)");
        game.run("/fwip config reset harmlessHealth", "/fwip config reset hostileHealth", "/fwip config reset hugeLoot");
    }
}
