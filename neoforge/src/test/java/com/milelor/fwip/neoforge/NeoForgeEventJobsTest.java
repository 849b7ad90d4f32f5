package com.milelor.fwip.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** NeoForge posts the game's events where the game does, so the mod's death and hurt hooks act as on Fabric. */
class NeoForgeEventJobsTest {
    private static final String PROBE = "com.milelor.fwip.neoforge.NeoForgeEventsProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.neoforge.NeoForgeLaunch");
        game.probe(PROBE, "attach");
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
}
