package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Fabric: the client answers the server's payloads, and the server's mobs reach its world. */
class FabricClientWorldTest {
    private static final String PROBE = "com.milelor.fwip.fabric.ClientWorldProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
    }

    @Test
    void compatReportShowsWhatTheClientSent() {
        List<String> out = game.run("/fwip compat report");
        assertTrue(out.stream().anyMatch(line -> line.contains("Client: -; dynamic lights no")), () -> "" + out);
    }

    @Test
    void stuckDartsOnAMobReachTheClientAndStay() {
        game.run("/fwip dart arena plain_dart",
                "/fwip dart stuck add @e[type=minecraft:zombie,limit=1] plain_dart head");
        game.ticks(2);
        assertEquals(1, game.probe(PROBE, "stuckOnZombie"));
        // Past the client's sweep (every 200 ticks of game time) of the entities its level no longer holds.
        game.ticks(210);
        assertEquals(1, game.probe(PROBE, "stuckOnZombie"));
        String[] times = ((String) game.probe(PROBE, "gameTimes")).split(" ");
        assertTrue(Long.parseLong(times[1]) > 210, "the server's time did not advance");
        assertEquals(times[1], times[0], "the client's game time is not its server's");
    }

    /** The belly's transit takes the client's level along, in and out (its level-loading screen skipped). */
    @Test
    void theClientsLevelFollowsThePlayerIntoTheBellyAndOut() {
        game.run("/summon minecraft:iron_golem 0.5 0 4.5 {NoAI:1b}",
                "/fwip belly open @e[type=minecraft:iron_golem,limit=1] stomach");
        List<String> entered = game.run("/fwip belly enter @s @e[type=minecraft:iron_golem,limit=1]");
        assertTrue(entered.stream().anyMatch(line -> line.contains("Player is now in fwip:belly")), () -> "" + entered);
        assertTrue(entered.stream().noneMatch(line -> line.contains("LevelLoadingScreen")), () -> "" + entered);
        assertEquals("fwip:belly", game.probe(PROBE, "level"));
        game.run("/fwip belly end @e[type=minecraft:iron_golem,limit=1]");
        assertEquals("minecraft:overworld", game.probe(PROBE, "level"));
    }
}
