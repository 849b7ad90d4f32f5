package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The Sound Tax Dart from the console: a taxed mob's steps, hurt and idle sounds come out of it as objects. */
class SoundTaxTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // Eleven ticks after each line: a mob just hit can be hurt (and hit with a dart) again.
        game = new InProcessGame("standin.fabric.FabricLaunch", "--ticks", "11");
        // The tax lasts long enough for a groan to come while the console watches (groans come now and then).
        game.run("/fwip config set requireClientMod false", "/fwip config set darts.sound_tax_dart.duration 2400");
    }

    private static long count(List<String> printed, String start) {
        return printed.stream().filter(line -> line.startsWith("  " + start)).count();
    }

    @Test
    void aTaxedZombiesStepsHurtAndGroansBecomeCubesSpikesAndNotes() {
        game.run("/summon minecraft:zombie 3 0 3", "/give @s fwip:blowgun", "/fwip dart give @s plain_dart 24",
                "!look -20 5 -20", "/fwip dart hit sound_tax_dart @e[type=minecraft:zombie,limit=1]",
                "/fwip dart hit cowardice_dart @e[type=minecraft:zombie,limit=1]");
        // The coward runs from the player while the blowgun is drawn: its footsteps drop percussion cubes.
        List<String> watched = game.run("!use 100");
        assertTrue(count(watched, "New: Percussion Cube at ") > 0, () -> "" + watched);
        List<String> hit = game.run("!attack @e[type=minecraft:zombie,limit=1]");
        assertEquals(3, count(hit, "New: Sound Spike at "), () -> "" + hit);
        // Now and then it groans, and the groan floats up as a note.
        long notes = count(watched, "New: Floating Note at ");
        for (int round = 0; notes == 0 && round < 20; round++) {
            game.ticks(3);
            notes = count(game.run("!use 60"), "New: Floating Note at ");
        }
        assertTrue(notes > 0, "a taxed zombie groaned no note");
    }
}
