package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** Forge posts the game's events where the game does, so the mod's death and hurt hooks act as on Fabric. */
class ForgeEventJobsTest {
    private static final String PROBE = "com.milelor.fwip.forge.ForgeEventsProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // A development run (classes, no jar manifest) names the mod's mixin configs.
        game = new InProcessGame("standin.forge.ForgeLaunch", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json");
        game.ticks(1);
    }

    /** Plain Dart hits on the mob, each once its hurt cooldown is over, until none is left to hit: how many hit. */
    private static int plainHitsToKill(String mob) {
        int hits = 0;
        while (hits < 40 && game.run("/fwip dart hit plain_dart " + mob).stream()
                .anyMatch(line -> line.contains("Hit with a Plain Dart: 1 targets"))) {
            hits++;
            game.ticks(11);
        }
        return hits;
    }

    @Test
    void stuckDartsDropOnDeathAndBrittleCracksShortenTheFight() {
        game.run("/fwip config set deathDropChance 1", "/fwip dart arena plain_dart");
        String zombie = "@e[type=minecraft:zombie,limit=1]";
        game.run("/fwip dart stuck add " + zombie + " poison_dart head",
                "/fwip dart stuck add " + zombie + " poison_dart head");
        List<?> before = (List<?>) game.probe(PROBE, "droppedItems");
        assertTrue(plainHitsToKill(zombie) > 0, "the zombie was never hit");
        List<Object> dropped = new ArrayList<>((List<?>) game.probe(PROBE, "droppedItems"));
        before.forEach(dropped::remove);
        assertEquals(2, dropped.stream().filter("1 fwip:poison_dart"::equals).count(), () -> "dropped: " + dropped);

        String husk = "@e[type=minecraft:husk,limit=1]";
        game.run("/fwip dart hit brittle_dart " + husk);
        game.ticks(11);
        // As on Fabric: the hurt hooks crack the brittle husk, and a hit at the last crack shatters it for double.
        assertEquals(8, plainHitsToKill(husk));
    }

    /** Forge's teleport event asks the mod where a shulker would go: a silenced one stays, hurt or with its block gone. */
    @Test
    void aSilencedShulkerStaysWhereItIs() {
        String silenced = "@e[type=minecraft:shulker,x=6.5,y=0,z=-6.5,distance=..0.1,limit=1]";
        String free = "@e[type=minecraft:shulker,x=-6.5,y=0,z=-6.5,distance=..0.1,limit=1]";
        game.run("/summon minecraft:shulker 6 0 -7", "/summon minecraft:shulker -7 0 -7",
                "/fwip dart effect silencing_dart " + silenced + " 400");
        // Below half its health: each hurt from then on may teleport it.
        for (int i = 0; i < 10; i++) {
            game.run("/fwip dart hit plain_dart " + silenced);
            game.ticks(11);
        }
        game.run("/setblock 6 -1 -7 minecraft:air", "/setblock -7 -1 -7 minecraft:air");
        game.ticks(40);
        assertTrue(game.run("/fwip dart stuck list " + silenced).contains("  Shulker has 10 darts stuck"));
        assertTrue(game.run("/fwip dart stuck list " + free).contains("  No entity was found"));
    }
}
