package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The compat mods on Forge, made present with --mods: Jade finds Fwip's annotated plugin and calls it. */
class CompatModsTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // The mod's jar names its mixin configs in its manifest; a development run (classes, no jar) names them here.
        game = new InProcessGame("standin.forge.ForgeLaunch", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json", "--client", "--mods", "jade");
    }

    private static String startLine(String prefix) {
        return game.started().stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + prefix + " in " + game.started()));
    }

    @Test
    void jadeFindsTheWailaPluginAndRegistersBothSides() {
        String plugin = "[Jade] plugin com.milelor.fwip.compat.jade.FwipJadePlugin ";
        assertEquals(plugin + "(common): server data fwip:dart_effects for LivingEntity",
                startLine(plugin + "(common)"));
        assertEquals(plugin + "(client): component fwip:stuck_darts for LivingEntity, component fwip:dart_effects for"
                + " LivingEntity", startLine(plugin + "(client)"));
    }

    @Test
    void jadeShowsTheDartInformationOfTheMobLookedAt() {
        // Three blocks in front of the player, who looks along +Z from the origin.
        game.run("/summon minecraft:zombie 0.0 0 3.0");
        List<String> out = game.run("/fwip dart stuck add @e[type=minecraft:zombie,limit=1] poison_dart head",
                "/fwip dart effect sleepy_dart @e[type=minecraft:zombie,limit=1] 200");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  Jade: ") && l.contains(" | 1 darts stuck | [Poison Dart]")
                && l.contains(" | Sleepy ")), () -> String.join("\n", out));
    }
}
