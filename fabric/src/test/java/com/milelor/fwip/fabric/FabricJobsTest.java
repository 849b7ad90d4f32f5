package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.Launch;

/** The jobs of the mod on Fabric, started as the program starts (the launcher's console, one operator player). */
class FabricJobsTest {
    private static final String PROBE = "com.milelor.fwip.fabric.FabricProbe";
    private static LaunchedGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new LaunchedGame("standin.fabric.FabricLaunch");
        game.probe(PROBE, "attach");
        game.ticks(1);
    }

    @AfterAll
    static void stop() throws Exception {
        if (game != null) game.stop();
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    private static int firstNumber(List<String> printed, String regex) {
        Pattern p = Pattern.compile(regex);
        for (String line : printed) {
            Matcher m = p.matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        return fail("no line matches " + regex + " in " + printed);
    }

    @Test
    void startsWithEveryMixinAppliedAndAnswers() {
        Launch.audit();
        List<String> out = game.run("/fwip compat report");
        assertPrinted(out, "Loader: fabric; mods present: ");
        assertPrinted(out, "No integrations are active.");
    }

    @Test
    void wrongCommandsPrintSyntaxErrors() {
        assertPrinted(game.run("/fwip"), "Unknown or incomplete command");
        List<String> out = game.run("/fwip blah");
        assertPrinted(out, "Incorrect argument for command");
        assertPrinted(out, "<--[HERE]");
        assertPrinted(game.run("/fwip dart give @s poison_dart 0"), "Integer must not be less than 1");
    }

    @Test
    void configGetSetReset() {
        String key = "blowguns.blowgun.speed";
        assertPrinted(game.run("/fwip config get " + key), key + " = 3.0 (default 3.0, range");
        assertPrinted(game.run("/fwip config set " + key + " 5.5"), key + " set to 5.5");
        assertPrinted(game.run("/fwip config set " + key + " 99"), "Invalid value for " + key + ": 99");
        assertPrinted(game.run("/fwip config get " + key), key + " = 5.5");
        assertPrinted(game.run("/fwip config reset " + key), key + " set to 3.0");
        assertPrinted(game.run("/fwip config get foo"), "Unknown option: foo");
        assertPrinted(game.run("/fwip config get speed"), "\"speed\" matches several options");
    }

    @Test
    void dartGiveFillsTheInventory() {
        int before = (int) game.probe(PROBE, "count", "fwip:poison_dart");
        assertPrinted(game.run("/fwip dart give @s poison_dart 8"), "Gave 1 darts");
        assertEquals(before + 8, game.probe(PROBE, "count", "fwip:poison_dart"));
        assertPrinted(game.run("/fwip dart give @s no_such_dart 8"), "Unknown dart: no_such_dart");
    }

    @Test
    void dartHitAppliesTheEffect() {
        assertPrinted(game.run("/fwip dart hit poison_dart @s"), "Hit with a Poison Dart: 1 targets");
        assertTrue(((List<?>) game.probe(PROBE, "effects", false)).contains("minecraft:poison"));
    }

    @Test
    void stuckDartsAddListClear() {
        game.run("/fwip dart stuck clear @s");
        assertPrinted(game.run("/fwip dart stuck add @s poison_dart body"), "Stuck a Poison Dart in the Body");
        List<String> listed = game.run("/fwip dart stuck list @s");
        assertEquals(1, firstNumber(listed, "has (\\d+) darts stuck"));
        assertPrinted(listed, "Poison Dart");
        assertPrinted(game.run("/fwip dart stuck add @s poison_dart torso"), "Unknown body part: torso");
        assertPrinted(game.run("/fwip dart stuck clear @s"), "Cleared the stuck darts");
        assertEquals(0, firstNumber(game.run("/fwip dart stuck list @s"), "has (\\d+) darts stuck"));
    }

    @Test
    void pullTestRunsThePullToTheEnd() {
        List<String> out = game.run("/fwip dart pull test minecraft:zombie poison_dart");
        assertPrinted(out, "with a Poison Dart (barbed: no, pull rule: ");
        for (int round = 0; round < 40 && out.stream().noneMatch(l -> l.contains("Done after")); round++) {
            out = game.ticks(20);
        }
        assertPrinted(out, "Done after");
    }

    @Test
    void nonOperatorIsRefusedOperatorCommands() {
        int before = (int) game.probe(PROBE, "count", "fwip:plain_dart");
        game.probe(PROBE, "operator", 0);
        try {
            assertPrinted(game.run("/fwip dart give @s plain_dart 8"), "Unknown or incomplete command");
            assertPrinted(game.run("/fwip config set blowguns.blowgun.speed 5.5"), "Incorrect argument for command");
        } finally {
            game.probe(PROBE, "operator", 4);
        }
        assertEquals(before, game.probe(PROBE, "count", "fwip:plain_dart"));
        assertPrinted(game.run("/fwip config get blowguns.blowgun.speed"), "blowguns.blowgun.speed = 3.0");
    }

    @Test
    void blowgunFiresADartThatHits() {
        game.run("/fwip dart give @s poison_dart 4");
        game.probe(PROBE, "spawnTarget", "minecraft:zombie");
        assertEquals("CONSUME using", game.probe(PROBE, "use", "fwip:blowgun"));
        game.ticks(10);
        game.probe(PROBE, "release");
        assertEquals(List.of("poison_dart flying"), game.probe(PROBE, "darts"));
        game.ticks(20);
        assertTrue(((List<?>) game.probe(PROBE, "effects", true)).contains("minecraft:poison"));
    }

    @Test
    void ledgerListsAndRestoresStagedBlocks() {
        game.run("/fwip dart block tar_dart 0 -1 2 up");
        int staged = firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries");
        assertTrue(staged > 0, "the tar dart staged no block change");
        assertPrinted(game.run("/fwip ledger restore"), "Restored " + staged + " blocks");
        assertEquals(0, firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries"));
    }
}
