/*
 * Starts a plain Forge server, attaches LootProbe before the first tick, then rolls the jungle
 * temple chest table twelve times and checks the darts the probe recorded.
 */
package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** Loot injection on Forge: its global loot modifier, read from data, adds fwip's darts to a vanilla chest. */
class ForgeLootTest {
    private static final String PROBE = "com.milelor.fwip.forge.LootProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.forge.ForgeLaunch");
        game.probe(PROBE, "attach");
        game.ticks(1);
    }

    @Test
    void lootGiveGivesInjectedDartsAndNoneTheConfigDisabled() {
        // With absurd darts disabled yet allowed among random darts, no dart the probe marks
        // "(disabled)" may come out of the rolls.
        game.run("/fwip config set absurdDartsInRandomDarts true", "/fwip config set absurdDarts false");
        for (int i = 0; i < 12; i++) {
            List<String> out = game.run("/loot give @s loot minecraft:chests/jungle_temple");
            assertTrue(out.stream().anyMatch(l -> l.contains("from loot table minecraft:chests/jungle_temple")),
                    () -> "printed: " + out);
        }
        List<?> darts = (List<?>) game.probe(PROBE, "darts");
        // Twelve rolls must bring at least six darts in all.
        assertTrue(darts.size() >= 6, () -> "darts: " + darts);
        assertTrue(darts.stream().noneMatch(d -> d.toString().endsWith("(disabled)")), () -> "darts: " + darts);
    }
}
