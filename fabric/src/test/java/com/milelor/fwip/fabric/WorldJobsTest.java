/*
 * Builds scenes in the world through vanilla and the mod's console commands and checks the printed
 * replies and entity lines read back through WorldJobsProbe. One game started with the client flag
 * serves every test; setup attaches the probe and runs a tick before any test. Each test builds at
 * its own coordinates so their blocks and mobs do not meet, and the tests that change the world's
 * state, such as a gamerule or the player's dimension, put it back in a finally block. Probe lines
 * are split on spaces into dimension, x, y, z, held item and UUID, and the tests read them by
 * those positions.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/**
 * The jobs that need a world to build in (flat ground, /give, /setblock, /fill, /summon, /time, /execute, /tp, /damage,
 * /kill, dispensers, mobs' gear), typed into the Fabric console; each builds its scene in its own spot.
 */
class WorldJobsTest {
    private static final String PROBE = "com.milelor.fwip.fabric.WorldJobsProbe";
    /**
     * Shared by every test, so blocks, mobs and the player's place carry over from one test to the
     * next.
     */
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // The client answers the mod's handshake, so the player stays for the whole run.
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
        game.probe(PROBE, "attach");
        // One tick passes after attaching, before any test asks the probe for entities.
        game.ticks(1);
    }

    /**
     * Matches a substring of any printed line; the failure message lists every printed line.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @SuppressWarnings("unchecked")
    private static List<String> entities(String type) {
        // Probe lines look like "minecraft:overworld 43.50 0.00 -40.50 - uuid", with two decimals
        // and "-" for an entity holding nothing.
        return (List<String>) game.probe(PROBE, "entities", type);
    }

    @Test
    void vanillaCommandsBuildOnTheGroundAndReportTheirErrors() {
        // The ground runs on far from the start: a block of it is stone already.
        assertPrinted(game.run("/setblock 1000 -1 -2000 minecraft:stone"), "Could not set the block");
        // After the failed set to stone, setting air changes the block, showing the spot was
        // ground.
        assertPrinted(game.run("/setblock 1000 -1 -2000 minecraft:air"), "Changed the block at 1000, -1, -2000");
        // The area 20..22 by 0..1 by 20 holds 3 × 2 × 1 = 6 blocks; the same fill again changes
        // nothing and fills none.
        assertPrinted(game.run("/fill 20 0 20 22 1 20 minecraft:oak_planks"), "Successfully filled 6 block(s)");
        assertPrinted(game.run("/fill 20 0 20 22 1 20 minecraft:oak_planks"), "No blocks were filled");
        // The area 0..40 on each axis holds 41³ = 68921 blocks, over the 32768 limit.
        assertPrinted(game.run("/fill 0 0 0 40 40 40 minecraft:stone"),
                "Too many blocks in the specified area (maximum 32768, specified 68921)");
        assertPrinted(game.run("/setblock 20 2 20 minecraft:dispenser[facing=sideways]"),
                "Property 'facing' can't be set to 'sideways'");
        assertPrinted(game.run("/setblock 20 2 20 minecraft:no_block"), "Unknown block type 'minecraft:no_block'");
        assertPrinted(game.run("/give @s fwip:poison_dart 70"), "Gave 70 [Poison Dart] to Player");
        // 6401 is one over the 6400 that /give allows, while 70 succeeded above.
        assertPrinted(game.run("/give @s fwip:poison_dart 6401"), "Can't give more than 6400 of Poison Dart");
        assertPrinted(game.run("/give @s fwip:no_dart"), "Unknown item 'fwip:no_dart'");
        assertPrinted(game.run("/summon minecraft:player"), "Entity minecraft:player can't be summoned");
        assertPrinted(game.run("/time set night"), "Set the time to 13000");
    }

    @Test
    void vanillaCommandsFindMoveHurtAndKillAMobByItsData() {
        // Its tag and rotation are given as Minecraft writes them: the tag finds it, and ^ goes the way it faces (west).
        assertPrinted(game.run("/summon minecraft:pig 40.5 0 -40.5 {NoAI:1b,Tags:[\"h40_pig\"],Rotation:[90f,0f]}"),
                "Summoned new Pig");
        // A yaw of 90 faces west, so ^ ^ ^2 moves the pig two blocks to -x: 40.5 becomes 38.5.
        assertPrinted(game.run("/execute as @e[tag=h40_pig] at @s run tp @s ^ ^ ^2"),
                "Teleported Pig to 38.500000, 0.000000, -40.500000");
        // ~5 adds five to x, 38.5 becomes 43.5, and sets the rotation to 0 0; the probe then shows
        // the same spot with two decimals.
        assertPrinted(game.run("/execute as @e[tag=h40_pig] at @s run tp @s ~5 ~ ~ 0 0"),
                "Teleported Pig to 43.500000, 0.000000, -40.500000");
        assertTrue(entities("minecraft:pig").stream().anyMatch(p -> p.startsWith("minecraft:overworld 43.50 0.00 -40.50")),
                () -> "pigs: " + entities("minecraft:pig"));
        assertPrinted(game.run("/damage @e[tag=h40_pig,limit=1] 4"), "Applied 4.0 damage to Pig");
        assertPrinted(game.run("/kill @e[tag=h40_pig]"), "Killed Pig");
        // One tick lets the killed pig leave the world, so the second kill finds no entity.
        game.ticks(1);
        assertPrinted(game.run("/kill @e[tag=h40_pig]"), "No entity was found");
    }

    @Test
    void aWorldSeamTakesWhatFallsInToItsFarSideUntilItCloses() {
        game.run("/fwip seam make -11 0 -10 -8 0 -10 up");
        game.ticks(40);
        assertPrinted(game.run("/fwip seam open -10 0 -10"), "The seam is opening");
        game.ticks(60);
        List<String> where = game.run("/fwip seam where -10 0 -10");
        // Captures the far side's dimension and its x, y and z; only the dimension, x and z are
        // compared below.
        Matcher far = Pattern.compile("It leads to .+ in (\\S+) at (-?\\d+) (-?\\d+) (-?\\d+)")
                .matcher(String.join("\n", where));
        if (!far.find()) fail("no far side in " + where);
        // A zombie stands on the open seam, falls in and comes out at the far side.
        game.run("/summon minecraft:zombie -9.5 0 -9.5");
        game.ticks(40);
        List<String> zombies = entities("minecraft:zombie");
        // A zombie counts as through the seam when it is in the far side's dimension and within 4
        // blocks of its x and of its z.
        assertTrue(zombies.stream().anyMatch(z -> {
            String[] at = z.split(" ");
            return at[0].equals(far.group(1)) && Math.abs(Double.parseDouble(at[1]) - Integer.parseInt(far.group(2))) < 4
                    && Math.abs(Double.parseDouble(at[3]) - Integer.parseInt(far.group(4))) < 4;
        }), () -> "no zombie at the far side " + far.group() + ": " + zombies);
        assertPrinted(game.run("/fwip seam close -10 0 -10"), "The seam is closing");
        game.ticks(40);
        // Forty ticks after closing, the seam reports no far side.
        assertPrinted(game.run("/fwip seam where -10 0 -10"), "The seam leads nowhere yet");
    }

    @Test
    void aWrongDoorDartOpensADoorInAWallAndTheMobRunsThroughIt() {
        game.run("/fill 25 0 -14 25 3 -6 minecraft:stone_bricks", "/summon minecraft:zombie 23.5 0 -9.5");
        assertPrinted(game.run("/fwip dart hit wrong_door_dart @e[type=minecraft:zombie,x=23,y=0,z=-10,distance=..2]"),
                "Hit with a Wrong Door Dart: 1 targets");
        assertPrinted(game.run("/fwip dart door stage @e[type=minecraft:zombie,x=23,y=0,z=-10,distance=..2,limit=1]"),
                "is at stage startle");
        // It looks for the door, runs into the wall through it and comes out of its exit, elsewhere: one step of
        // it is many blocks long.
        String runner = entities("minecraft:zombie").stream().filter(z -> near(z, 23.5, -9.5, 2)).findFirst()
                .orElseThrow().split(" ")[5];
        double[] last = null;
        double longest = 0;
        // Eighty samples two ticks apart, 160 ticks in all; a move of over 4 blocks between two
        // samples is taken as passing through the door.
        for (int round = 0; round < 80; round++) {
            game.ticks(2);
            // The UUID ends the line, so endsWith finds the runner wherever it has gone.
            String[] at = entities("minecraft:zombie").stream().filter(z -> z.endsWith(runner)).findFirst()
                    .orElseThrow().split(" ");
            double[] now = {Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3])};
            if (last != null) longest = Math.max(longest, Math.sqrt(Math.pow(now[0] - last[0], 2)
                    + Math.pow(now[1] - last[1], 2) + Math.pow(now[2] - last[2], 2)));
            last = now;
        }
        assertTrue(longest > 4, "the zombie never went through the door; its longest step: " + longest);
    }

    /** Whether an entity line of the probe lies in the overworld within {@code r} blocks of (x, z). */
    private static boolean near(String line, double x, double z, double r) {
        String[] at = line.split(" ");
        return at[0].equals("minecraft:overworld") && Math.hypot(Double.parseDouble(at[1]) - x,
                Double.parseDouble(at[3]) - z) < r;
    }

    @Test
    void aHouseBuiltWithFillWakesAndAnswersEveryBuildingVerb() {
        // A 5 × 4 × 5 block of planks is 100 blocks; hollowing a 3 × 3 × 3 inside takes out 27 and
        // the two-block doorway 2 more, leaving the 71 blocks reported.
        game.run("/fill -28 0 20 -24 3 24 minecraft:oak_planks", "/fill -27 0 21 -25 2 23 minecraft:air",
                "/fill -26 0 20 -26 1 20 minecraft:air");
        assertPrinted(game.run("/fwip building possess -28 1 22"), "The building woke up with 71 blocks");
        game.ticks(200);
        // 142 health for 71 blocks is two per block.
        assertPrinted(game.run("/fwip building info @s"), "Building: 71 blocks, Standing, 142/142 health");
        assertPrinted(game.run("/fwip building sit @s"), "The building sits down");
        game.ticks(60);
        assertPrinted(game.run("/fwip building sit @s"), "The building is already sitting");
        assertPrinted(game.run("/fwip building stand @s"), "The building stands up");
        game.ticks(100);
        assertPrinted(game.run("/fwip building helm @s"), "Took the helm");
        assertPrinted(game.run("/fwip building helm @s"), "Left the helm");
        List<String> house = game.run("/fwip building info @s");
        // Only x and z of the building's reported position are used, to place the zombies around
        // it.
        Matcher at = Pattern.compile("health, at (-?\\d+), (-?\\d+), (-?\\d+)").matcher(String.join("\n", house));
        if (!at.find()) fail("no position in " + house);
        int x = Integer.parseInt(at.group(1));
        int z = Integer.parseInt(at.group(3));
        // Zombies all around it: the mouth sucks in the one before it.
        for (int[] d : new int[][] {{0, -4}, {4, 0}, {0, 4}, {-4, 0}}) {
            game.run("/summon minecraft:zombie " + (x + d[0]) + " 0 " + (z + d[1]));
        }
        assertPrinted(game.run("/fwip building suck @s 100"), "The building sucks for 100 ticks");
        game.ticks(100);
        List<String> held = game.run("/fwip building prisoners @s");
        // "([1-9]) of" needs a single digit from 1 to 9 after "Prisoners: ", so at least one of
        // the four zombies must be held; the spit line must then give the same number.
        Matcher count = Pattern.compile("Prisoners: ([1-9]) of").matcher(String.join("\n", held));
        if (!count.find()) fail("no prisoners in " + held);
        assertPrinted(game.run("/fwip building spit @s"), "The building spits out " + count.group(1) + " prisoners");
        game.ticks(40);
        assertPrinted(game.run("/fwip building prisoners @s"), "Prisoners: 0 of");
        assertPrinted(game.run("/fwip building release @s"), "The building is released");
        assertPrinted(game.run("/fwip building info @s"), "Player has no building");
    }

    @Test
    void aPoweredDispenserFiresItsDartsIntoTheMobInFrontOfIt() {
        // The dispenser faces east, with four poison darts in slot 0 and one pocketed dart in slot
        // 1; the zombie stands 3.5 blocks east, in front of it.
        game.run("/setblock -20 0 -30 minecraft:dispenser[facing=east]{Items:[{Slot:0b,Item:{id:\"fwip:poison_dart\",count:4}},"
                + "{Slot:1b,Item:{id:\"fwip:pocketed_dart\",count:1}}]}", "/summon minecraft:zombie -16.5 0 -29.5");
        String zombie = "@e[type=minecraft:zombie,x=-16,y=0,z=-30,distance=..3,limit=1]";
        // Each time a block of redstone is set beside it, the dispenser fires one dart from a random slot.
        for (int shot = 0; shot < 2; shot++) {
            // The redstone block powers the dispenser and is set back to air after ten ticks, so
            // the next round powers it anew.
            game.run("/setblock -20 1 -30 minecraft:redstone_block");
            game.ticks(10);
            game.run("/setblock -20 1 -30 minecraft:air");
        }
        List<String> stuck = game.run("/fwip dart stuck list " + zombie);
        assertPrinted(stuck, "has 2 darts stuck");
        // Only the stuck darts' names are checked, as either kind may have been fired.
        assertTrue(stuck.stream().anyMatch(l -> l.contains("Poison Dart") || l.contains("Pocket Dart")),
                () -> "stuck: " + stuck);
    }

    @Test
    void theDisarmingDartKnocksTheSkeletonsBowOut() {
        game.run("/summon minecraft:skeleton -40.5 0 40.5");
        String skeleton = "@e[type=minecraft:skeleton,x=-40,y=0,z=40,distance=..2]";
        // The spaces around the item key match the held field alone, not part of the UUID.
        assertTrue(entities("minecraft:skeleton").stream().anyMatch(s -> s.contains(" minecraft:bow ")),
                () -> "skeletons: " + entities("minecraft:skeleton"));
        assertPrinted(game.run("/fwip dart hit disarming_dart " + skeleton), "Hit with a Disarming Dart: 1 targets");
        game.ticks(5);
        List<String> skeletons = entities("minecraft:skeleton");
        // After the hit no skeleton holds anything, shown as minecraft:air, and a dropped bow lies
        // in the world.
        assertTrue(skeletons.stream().allMatch(s -> s.contains(" minecraft:air ")), () -> "skeletons: " + skeletons);
        assertTrue(entities("minecraft:item").stream().anyMatch(i -> i.contains(" minecraft:bow ")),
                () -> "dropped: " + entities("minecraft:item"));
    }

    @Test
    void anAuditionedBossStopsShowingItsBarToAPlayerWhoWentToAnotherDimension() {
        game.run("/summon minecraft:iron_golem 30.5 0 30.5 {NoAI:1b,Tags:[\"h_boss\"]}",
                "/summon minecraft:iron_golem 0.5 0 4.5 {NoAI:1b,Tags:[\"h_belly\"]}");
        assertPrinted(game.run("/fwip dart audition cast @e[tag=h_boss,limit=1]"), "got the part");
        // Past the audition the boss bar goes to the players within 48 blocks, the player among them.
        game.ticks(80);
        // Eighty ticks after the cast, the bar is shown to one player, the one near the boss.
        assertEquals(1, game.probe(PROBE, "bossBarViewers", "h_boss"), "the player near the boss sees its bar");
        // The player goes into the other golem's belly, a level of its own.
        game.run("/fwip belly open @e[tag=h_belly,limit=1] stomach", "/fwip belly enter @s @e[tag=h_belly,limit=1]");
        game.ticks(40);
        try {
            // Once the player is inside the belly, the boss's bar is shown to nobody.
            assertEquals(0, game.probe(PROBE, "bossBarViewers", "h_boss"), "the bar followed the player out of the world");
        } finally {
            // Ends the belly, waits, brings the player back to the origin and kills both golems,
            // so later tests start from the same place, even when the assertion failed.
            game.run("/fwip belly end @e[tag=h_belly,limit=1]");
            game.ticks(20);
            game.run("/tp @s 0 0 0", "/kill @e[tag=h_boss]", "/kill @e[tag=h_belly]");
            game.ticks(1);
        }
    }

    @Test
    void aTriggeredPinataDropsNoBonusWhileMobDropsAreOff() {
        game.run("/summon minecraft:pig 40.5 0 40.5 {NoAI:1b}");
        String pig = "@e[type=minecraft:pig,x=40,y=0,z=40,distance=..2,limit=1]";
        assertPrinted(game.run("/fwip dart effect pinata_dart " + pig + " 200"), "applied to");
        // Mob drops are turned off only around the trigger; the finally block turns them back on
        // even on failure.
        game.run("/gamerule mob_drops false");
        try {
            assertPrinted(game.run("/fwip dart trigger " + pig + " pinata_dart"), " triggered on ");
            game.ticks(2);
        } finally {
            game.run("/gamerule mob_drops true");
        }
        // Dropped items are counted within 4 blocks of the pig's x and z, and none may be found
        // there.
        List<String> near = entities("minecraft:item").stream().filter(i -> {
            String[] f = i.split(" ");
            return Math.abs(Double.parseDouble(f[1]) - 40.5) < 4 && Math.abs(Double.parseDouble(f[3]) - 40.5) < 4;
        }).toList();
        assertTrue(near.isEmpty(), () -> "bonus items with mob drops off: " + near);
    }

    @Test
    void anOrbitDartRingsItsMobAgainAfterTheOldRingWasKilled() {
        game.run("/summon minecraft:pig 60.5 0 60.5 {NoAI:1b,Tags:[\"orbit_pig\"]}");
        assertPrinted(game.run("/fwip dart hit orbit_dart @e[tag=orbit_pig,limit=1]"), "Orbit Dart: 1 targets");
        game.ticks(2);
        // Two ticks after the hit, the world holds exactly one ring.
        assertEquals(1, entities("fwip:orbit_pebbles").size(), () -> "rings: " + entities("fwip:orbit_pebbles"));
        game.run("/kill @e[type=fwip:orbit_pebbles]");
        game.ticks(2);
        // Hit again after the ring is killed, the pig must be given one new ring.
        game.run("/fwip dart hit orbit_dart @e[tag=orbit_pig,limit=1]");
        game.ticks(2);
        assertEquals(1, entities("fwip:orbit_pebbles").size(), () -> "rings: " + entities("fwip:orbit_pebbles"));
    }
}
