package com.milelor.fwip.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The compat mods on NeoForge, made present with --mods: each finds Fwip's plugin as its mod does and calls it. */
class CompatModsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.neoforge.NeoForgeLaunch", "--client", "--mods",
                "roughlyenoughitems,wthit,curios");
    }

    private static String startLine(String prefix) {
        return game.started().stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + prefix + " in " + game.started()));
    }

    @Test
    void reiFindsTheAnnotatedPluginsAndShowsTheBarbingCategory() {
        String client = startLine("[REI] client plugin com.milelor.fwip.neoforge.compat.FwipReiNeoForge$Client: ");
        assertTrue(client.contains("category fwip:barbing \"Barbing\" (workstations [Barbing Kit])"), client);
        assertTrue(startLine("[REI] common plugin com.milelor.fwip.neoforge.compat.FwipReiNeoForge$Common: ")
                .contains("item comparators by components for "));
        String barbing = startLine("[REI] category fwip:barbing ");
        assertTrue(barbing.matches("\\[REI] category fwip:barbing shows (\\d+) of \\1 displays")
                && client.contains(barbing.split(" ")[4] + " fwip:barbing displays"), barbing);
        assertTrue(startLine("[REI] category minecraft:plugins/crafting ")
                .matches("\\[REI] category minecraft:plugins/crafting shows (\\d+) of \\1 crafting recipes.*"));
    }

    @Test
    void wthitRegistersThePluginsOfWthitPluginsJson() {
        assertEquals("[WTHIT] plugin fwip:plugin common (com.milelor.fwip.compat.wthit.FwipWthitCommon): option"
                + " fwip:stuck_darts=true, option fwip:dart_effects=true, entity data for LivingEntity",
                startLine("[WTHIT] plugin fwip:plugin common "));
        assertEquals("[WTHIT] plugin fwip:plugin client (com.milelor.fwip.compat.wthit.FwipWthitClient): entity body"
                + " for LivingEntity", startLine("[WTHIT] plugin fwip:plugin client "));
    }

    @Test
    void wthitShowsTheDartsStuckInTheMobLookedAt() {
        // Three blocks in front of the player, who looks along +Z from the origin.
        game.run("/summon minecraft:zombie 0.0 0 3.0");
        List<String> out = game.run("/fwip dart stuck add @e[type=minecraft:zombie,limit=1] poison_dart head");
        assertTrue(out.stream().anyMatch(
                l -> l.startsWith("  WTHIT: ") && l.contains(" | 1 darts stuck | [Poison Dart]")),
                () -> String.join("\n", out));
    }

    @Test
    void aPouchWornInTheCuriosSlotIsTheOneFound() {
        // The pouch lands in the first hotbar slot (menu slot 27); the curio slot follows the 36 inventory slots.
        game.run("/fwip pouch fill @s", "!click 27", "!click 36");
        // No pouch is left in the inventory: the one selected in is the worn one.
        List<String> select = game.run("/fwip pouch select @s 3");
        assertTrue(select.contains("  Selected pouch slot 3"), () -> String.join("\n", select));
        List<String> report = game.run("/fwip compat report");
        assertTrue(report.contains("  curios: Dart Pouch wearable in the belt slot"), () -> String.join("\n", report));
    }
}
