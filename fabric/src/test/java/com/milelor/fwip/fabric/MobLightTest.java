package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** LambDynamicLights on Fabric lights a mob that a glow dart is stuck in, as it lights the dart in flight. */
class MobLightTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--mods", "lambdynlights");
    }

    @Test
    void aMobWithAGlowDartInItGivesLight() {
        game.run("/summon minecraft:zombie 3 0 3");
        List<String> out = game.run("/fwip dart hit glow_dart @e[type=minecraft:zombie,limit=1]");
        out.addAll(game.ticks(2));
        assertTrue(out.stream().anyMatch(l -> l.matches("  LambDynamicLights: Zombie \\(entity \\d+\\) gives light level 12")),
                () -> String.join("\n", out));
    }
}
