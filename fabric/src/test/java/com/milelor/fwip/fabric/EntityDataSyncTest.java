package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The client's entities take the server's synched values that change after the entity was first sent. */
class EntityDataSyncTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--mods", "lambdynlights");
    }

    @Test
    void anEmberDartsLightFallsOnTheClientWhenItsFuseBurnsOut() {
        // Lodged in the stone, the ember's tip glows (12) until its fuse burns down; then the type's own light (10).
        List<String> out = game.run("/setblock 10 60 10 stone", "/fwip dart fire ember_dart from 10 64 10 at 10 50 10");
        out.addAll(game.ticks(100));
        assertTrue(out.stream().anyMatch(l -> l.matches("  LambDynamicLights: Dart \\(entity \\d+\\) gives light level 12"))
                && out.stream().anyMatch(l -> l.matches("  LambDynamicLights: Dart \\(entity \\d+\\) gives light level 10")),
                () -> String.join("\n", out));
    }
}
