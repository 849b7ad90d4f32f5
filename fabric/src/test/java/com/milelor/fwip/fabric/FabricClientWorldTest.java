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

    /** The client's resource load stitched the dart textures into the items atlas, each in its own place in the sheet. */
    @Test
    void theDartTexturesAreStitchedIntoTheItemsAtlas() {
        String report = (String) game.probe(PROBE, "dartAtlas");
        assertTrue(report.startsWith("PASS: 218 of 218 dart textures stitched into the minecraft:items atlas"), report);
        String[] sprite = ((String) game.probe(PROBE, "plainDartSprite")).split(" ");
        assertEquals("fwip:entity/dart/plain_dart", sprite[0]);
        float u0 = Float.parseFloat(sprite[1]), u1 = Float.parseFloat(sprite[2]);
        float v0 = Float.parseFloat(sprite[3]), v1 = Float.parseFloat(sprite[4]);
        assertTrue(0 <= u0 && u0 < u1 && u1 <= 1 && 0 <= v0 && v0 < v1 && v1 <= 1 && (u1 - u0) * (v1 - v0) < 1,
                () -> "the plain dart's UVs " + String.join(" ", sprite) + " are not a part of the sheet");
    }

    /** A Hitchhiker ride keeps its mob on the rider's client when the mob is blown past its tracking range (80). */
    @Test
    void aHitchhikerRideKeepsItsMobOnTheRidersClientPastItsRange() {
        String near = "@e[type=minecraft:pig,x=60,y=0,z=0,distance=..2,limit=1]";
        game.run("/summon minecraft:pig 60 0 0", "/fwip dart hit hitchhiker_dart " + near,
                "/fwip config set darts.gust_dart.forwardVelocity 3", "/fwip config set darts.gust_dart.upVelocity 1");
        // Past the pig's hurt cooldown, so the gust's hit lands.
        game.ticks(30);
        game.run("/fwip dart trigger " + near + " hitchhiker_dart",
                "/fwip dart fire gust_dart from 55 1 0.5 at_entity " + near);
        game.ticks(40);
        String far = "@e[type=minecraft:pig,x=0,y=0,z=0,distance=80..128,limit=1]";
        List<String> landed = game.run("/fwip dart stuck list " + far);
        assertTrue(landed.stream().anyMatch(line -> line.contains("Pig has 2 darts stuck")), () -> "" + landed);
        // The rider's client still has the mob, so its ride (the eye over the view) goes on.
        List<String> frame = game.run("!frame");
        assertTrue(frame.stream().anyMatch(line -> line.contains("HUD layer fwip:hitchhiker_eye:")), () -> "" + frame);
        game.run("/fwip dart effect clear " + far, "/fwip config reset darts.gust_dart.forwardVelocity",
                "/fwip config reset darts.gust_dart.upVelocity");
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

    /** A puller's next pull on another host takes its last pull off the first host, which would hide that pull's dart. */
    @Test
    void aPullersNextPullLeavesNoneOnItsFirstHost() {
        assertEquals(-1, game.probe(PROBE, "pullLeftOnTheFirstHost"));
    }
}
