/*
 * Runs the mod's server-side jobs in one in-process Fabric game with a console operator and no
 * client. Each test types commands, then checks the printed lines, the saved server config file,
 * or values read through FabricProbe, which is named by class and run inside the game. Tests share
 * the player and world, so each one clears or resets what it changes, several of them in finally
 * blocks. Some tests first wait out earlier shots' cooldowns.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;
import standin.launch.boot.Launch;

/** The jobs of the mod on Fabric, started as the program starts (the launcher's console, one operator player). */
class FabricJobsTest {
    private static final String PROBE = "com.milelor.fwip.fabric.FabricProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch");
        game.probe(PROBE, "attach");
        game.ticks(1);
        // No client answers the handshake here: without this the player is kicked, and a kicked player leaves the world.
        game.run("/fwip config set requireClientMod false");
    }

    /**
     * Matches on containment, not equality, so callers pass a fragment of the line.
     */
    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /**
     * Returns group 1 of the first line in which the regex finds a match, parsed as an int, so the
     * regex needs a numeric first group. The fail call throws, so its return value only satisfies
     * the int result.
     */
    private static int firstNumber(List<String> printed, String regex) {
        Pattern p = Pattern.compile(regex);
        for (String line : printed) {
            Matcher m = p.matcher(line);
            if (m.find()) return Integer.parseInt(m.group(1));
        }
        return fail("no line matches " + regex + " in " + printed);
    }

    /**
     * The server config is saved under the world folder, relative to the working directory. A
     * missing file fails the test.
     */
    private static String serverConfigFile() {
        try {
            return Files.readString(Path.of("world", "serverconfig", "fwip-server.toml"));
        } catch (java.io.IOException e) {
            return fail("no server config file: " + e);
        }
    }

    @Test
    void startsWithEveryMixinAppliedAndAnswers() {
        List<String> audit = Launch.audit();
        assertTrue(audit.stream().anyMatch(l -> l.startsWith("fwip.mixins.json: ")), () -> "audit: " + audit);
        // All of the loader's own, but its client mixins, which a dedicated server leaves out.
        assertTrue(audit.stream().anyMatch(l -> l.matches(
                "fwip\\.fabric\\.mixins\\.json: \\d+ of \\d+ mixins applied(; not applied: client\\.\\w+(, client\\.\\w+)*)?")),
                () -> "audit: " + audit);
        List<String> out = game.run("/fwip compat report");
        assertPrinted(out, "Loader: fabric; mods present: ");
        // No --mods option here, so no integration may be active.
        assertPrinted(out, "No integrations are active.");
    }

    @Test
    void wrongCommandsPrintSyntaxErrors() {
        // A bare /fwip is incomplete, and an unknown word is marked with "<--[HERE]".
        assertPrinted(game.run("/fwip"), "Unknown or incomplete command");
        List<String> out = game.run("/fwip blah");
        assertPrinted(out, "Incorrect argument for command");
        assertPrinted(out, "<--[HERE]");
        // A negative age breaks the argument's minimum of 0.
        assertPrinted(game.run("/fwip dart stuck age @s -1"), "Integer must not be less than 0");
    }

    @Test
    void configGetSetReset() {
        String key = "blowguns.blowgun.speed";
        // The default is 3.0. A set value must also reach the TOML file, while a word that is not
        // a number is refused and leaves 5.5.
        assertPrinted(game.run("/fwip config get " + key), key + " = 3.0 (default 3.0, range");
        assertPrinted(game.run("/fwip config set " + key + " 5.5"), key + " set to 5.5");
        assertTrue(Pattern.compile("speed\\s*=\\s*5\\.5").matcher(serverConfigFile()).find(),
                "the set value was not saved");
        assertPrinted(game.run("/fwip config set " + key + " fast"), "Invalid value for " + key + ": fast");
        assertPrinted(game.run("/fwip config get " + key), key + " = 5.5");
        assertPrinted(game.run("/fwip config reset " + key), key + " set to 3.0");
        // 99 lies above the range, so it is clamped to the top of 20.0.
        assertPrinted(game.run("/fwip config set " + key + " 99"), key + " set to 20.0");
        assertPrinted(game.run("/fwip config reset"), "Every option was reset to its default.");
        // A full reset also resets requireClientMod, so it is set back to false at once or the
        // player would be kicked.
        game.run("/fwip config set requireClientMod false");
        assertPrinted(game.run("/fwip config get " + key), key + " = 3.0");
        assertPrinted(game.run("/fwip config get foo"), "Unknown option: foo");
        // An unknown key is reported, and a bare "speed" is refused because several options match
        // it.
        assertPrinted(game.run("/fwip config get speed"), "\"speed\" matches several options");
    }

    @Test
    void dartGiveFillsTheInventory() {
        // Counting before and after keeps poison darts left by earlier tests from mattering.
        int before = (int) game.probe(PROBE, "count", "fwip:poison_dart");
        assertPrinted(game.run("/fwip dart give @s poison_dart 8"), "Gave 1 stack(s) of darts");
        assertEquals(before + 8, game.probe(PROBE, "count", "fwip:poison_dart"));
        assertPrinted(game.run("/fwip dart give @s no_such_dart 8"), "Unknown dart: no_such_dart");
    }

    @Test
    void dartHitAppliesTheEffect() {
        // Effects are cleared and 20 ticks pass before the hit. The false flag reads the player's
        // own effects, while the blowgun test passes true to read its target's.
        game.probe(PROBE, "clearEffects");
        game.ticks(20);
        assertPrinted(game.run("/fwip dart hit poison_dart @s"), "Hit with a Poison Dart: 1 targets");
        List<?> effects = (List<?>) game.probe(PROBE, "effects", false);
        assertTrue(effects.contains("minecraft:poison"), () -> "effects: " + effects);
    }

    @Test
    void dartEffectAppliesStacksAndClears() {
        assertPrinted(game.run("/fwip dart effect poison_dart @s 100 3"), "Poison Dart applied to ");
        // The command's level 3 reads back as amplifier 2, since amplifiers start at 0. The probe
        // gives -1 once the effect is gone.
        assertEquals(2, game.probe(PROBE, "amplifier", "minecraft:poison"));
        game.run("/fwip dart effect clear @s");
        assertEquals(-1, game.probe(PROBE, "amplifier", "minecraft:poison"));
    }

    @Test
    void debugSeedRepeatsTheDartsChosen() {
        List<List<String>> runs = new java.util.ArrayList<>();
        for (int run = 0; run < 2; run++) {
            // Each run clears the player's darts, seeds the picks with 42 and sticks the maximum
            // number of darts.
            game.run("/fwip dart stuck clear @s", "/fwip debug seed 42", "/fwip dart stuck max @s");
            List<String> names = new java.util.ArrayList<>();
            for (String line : game.run("/fwip dart stuck list @s")) {
                // The lazy group takes the dart name and stops before the padding, the optional
                // "(barbed)" mark and the body part.
                Matcher m = Pattern.compile("#\\d+ (.+?) +(\\(barbed\\) )?in the").matcher(line);
                if (m.find()) names.add(m.group(1));
            }
            runs.add(names);
        }
        game.run("/fwip debug seed off", "/fwip dart stuck clear @s");
        // The maximum is 12 darts.
        assertEquals(12, runs.get(0).size(), () -> "stuck: " + runs.get(0));
        // The world ticks once between the seed and the picks, and may draw a few numbers itself: the two runs
        // share a long stretch of picks in the same order, not necessarily from the first.
        int longest = 0;
        // Finds the longest run of equal names in order, starting anywhere in each list. For
        // example, [A,B,C,D] and [X,B,C,D] share B,C,D, a run of 3. At least 6 of the 12 must line
        // up.
        for (int a = 0; a < runs.get(0).size(); a++) {
            for (int b = 0; b < runs.get(1).size(); b++) {
                int n = 0;
                while (a + n < runs.get(0).size() && b + n < runs.get(1).size()
                        && runs.get(0).get(a + n).equals(runs.get(1).get(b + n))) n++;
                longest = Math.max(longest, n);
            }
        }
        assertTrue(longest >= 6, () -> "runs: " + runs);
    }

    @Test
    void stuckDartsAddListClear() {
        // Clearing first makes the counts exact whatever earlier tests stuck on the player.
        game.run("/fwip dart stuck clear @s");
        assertPrinted(game.run("/fwip dart stuck add @s poison_dart body"), "Stuck a Poison Dart in the Body");
        List<String> listed = game.run("/fwip dart stuck list @s");
        assertEquals(1, firstNumber(listed, "has (\\d+) darts stuck"));
        assertPrinted(listed, "Poison Dart");
        // "torso" is refused as a body part, so the count stays at one until the clear brings it
        // to 0.
        assertPrinted(game.run("/fwip dart stuck add @s poison_dart torso"), "Unknown body part: torso");
        assertPrinted(game.run("/fwip dart stuck clear @s"), "Cleared the stuck darts");
        assertEquals(0, firstNumber(game.run("/fwip dart stuck list @s"), "has (\\d+) darts stuck"));
    }

    @Test
    void stuckDartsDropWhenTheirHostDies() {
        // A death drop chance of 1 makes every stuck dart drop. The setting is reset in finally.
        game.run("/fwip config set stuck.deathDropChance 1");
        try {
            game.probe(PROBE, "spawnTarget", "minecraft:zombie", 180f);
            // The zombie is addressed by the UUID the probe gives back.
            String zombie = (String) game.probe(PROBE, "targetUuid");
            game.run("/fwip dart stuck add " + zombie + " poison_dart body",
                    "/fwip dart stuck add " + zombie + " plain_dart head");
            assertEquals(2, firstNumber(game.run("/fwip dart stuck list " + zombie), "has (\\d+) darts stuck"));
            List<?> before = (List<?>) game.probe(PROBE, "droppedItems");
            assertEquals(true, game.probe(PROBE, "killTarget"), "the zombie did not die");
            game.ticks(1);
            List<Object> dropped = new java.util.ArrayList<>((List<?>) game.probe(PROBE, "droppedItems"));
            // Items are compared as "count id" strings. Removing those present before the kill
            // leaves only the new drops. For example, [1 a] before and [1 a, 1 fwip:poison_dart, 1
            // fwip:plain_dart] after leaves the two darts.
            before.forEach(dropped::remove);
            assertTrue(dropped.containsAll(List.of("1 fwip:poison_dart", "1 fwip:plain_dart")),
                    () -> "dropped: " + dropped);
        } finally {
            game.run("/fwip config reset stuck.deathDropChance");
        }
    }

    @Test
    void instantHitReportsItsTriggerOnALaterTick() {
        List<String> out = new java.util.ArrayList<>(game.run("/fwip dart hit poison_dart @s instant"));
        // An instant hit reports its outcome on a later tick, so three ticks of output are added.
        // Exactly one outcome line must appear.
        out.addAll(game.ticks(3));
        assertPrinted(out, "Hit with a Poison Dart: 1 targets");
        assertEquals(1, out.stream()
                .filter(l -> l.contains("Poison Dart did nothing to") || l.contains("Poison Dart triggered on")).count(),
                () -> "printed: " + out);
    }

    @Test
    void pullTestRunsThePullToTheEnd() {
        List<String> out = game.run("/fwip dart pull test minecraft:zombie poison_dart");
        assertPrinted(out, "with a Poison Dart (barbed: no, pull rule: ");
        // Polls 20 ticks at a time for at most 40 rounds, which is 800 ticks. Each round replaces
        // out, so only the latest batch is checked.
        for (int round = 0; round < 40 && out.stream().noneMatch(l -> l.contains("Done after")); round++) {
            out = game.ticks(20);
        }
        assertPrinted(out, "Done after");
        game.run("/fwip dart stuck clear @s");
        assertPrinted(game.run("/fwip dart pull @s"), "No dart to pull");
        // Command output starts with the echoed command, as the "/fwip config" check below shows.
        // That makes the echo plus 109 rule lines.
        assertEquals(109 + 1, game.run("/fwip dart pull rules").size());
    }

    @Test
    void nonOperatorIsRefusedOperatorCommands() {
        int before = (int) game.probe(PROBE, "count", "fwip:plain_dart");
        List<String> speed = game.run("/fwip config get blowguns.blowgun.speed");
        // Operator level 0 through the probe. The refused commands print the parse error, and
        // "/fwip config" prints only its echo.
        game.probe(PROBE, "operator", 0);
        try {
            assertPrinted(game.run("/fwip dart give @s plain_dart 8"), "Incorrect argument for command");
            assertPrinted(game.run("/fwip config set blowguns.blowgun.speed 5.5"), "Incorrect argument for command");
            assertEquals(List.of("> /fwip config"), game.run("/fwip config"));
        } finally {
            // Level 4 is restored in finally. The unchanged dart count and speed line then show
            // the refused commands changed nothing.
            game.probe(PROBE, "operator", 4);
        }
        assertEquals(before, game.probe(PROBE, "count", "fwip:plain_dart"));
        assertEquals(speed, game.run("/fwip config get blowguns.blowgun.speed"));
    }

    @Test
    void blowgunFiresADartThatHits() {
        game.probe(PROBE, "clearInventory");
        // The 40 ticks are twice the default cooldown of 20 that the stats print, so earlier shots
        // cannot block this one.
        game.ticks(40);
        game.probe(PROBE, "spawnTarget", "minecraft:pillager", 90f);
        game.probe(PROBE, "hold", "fwip:blowgun", "fwip:poison_dart", 4);
        // Looking at the target's center and using at once lets the shot go after 0 ticks.
        List<String> shot = game.run("!look " + game.probe(PROBE, "targetCenter"), "!use");
        assertPrinted(shot, "Let go after 0 ticks");
        assertPrinted(shot, "New: Dart at ");
        game.ticks(20);
        List<?> effects = (List<?>) game.probe(PROBE, "effects", true);
        assertTrue(effects.contains("minecraft:poison"), () -> "target's effects: " + effects + ", darts: "
                + game.probe(PROBE, "darts") + ", target: " + game.probe(PROBE, "targetState"));
        // The four poison darts were held in the off hand, and one shot leaves three.
        assertEquals("3 fwip:poison_dart", game.probe(PROBE, "offhand"));
    }

    @Test
    void blowgunCoolsDownThenFiresThePouchsSelectedDartWithALongBreath() {
        game.probe(PROBE, "clearInventory");
        game.ticks(40);
        game.probe(PROBE, "hold", "fwip:blowgun", "", 0);
        // Selecting fails until a pouch exists, then succeeds once the pouch is filled.
        assertPrinted(game.run("/fwip pouch select @s 3"), "No dart pouch found");
        assertPrinted(game.run("/fwip pouch fill @s"), "Filled the pouch");
        assertPrinted(game.run("/fwip pouch select @s 3"), "Selected pouch slot 3");
        assertPrinted(game.run("!look 50 30 0", "!use"), "Let go after 0 ticks");
        // The dart flying must be the one the probe names for registeredDart 3.
        String third = (String) game.probe(PROBE, "registeredDart", 3);
        assertTrue(((List<?>) game.probe(PROBE, "darts")).contains(third + " flying"),
                "the pouch's slot 3 did not fire");
        // A second use right away only passes, as the blowgun is still cooling down.
        assertPrinted(game.run("!use"), "(main hand): pass");
        game.ticks(40);
        // After 40 ticks, a 25-tick hold fires the same slot's dart as a long-breath shot.
        assertPrinted(game.run("!use 25"), "Let go after 25 ticks");
        assertTrue(((List<?>) game.probe(PROBE, "darts")).contains(third + " flying long breath"),
                () -> "darts: " + game.probe(PROBE, "darts"));
    }

    @Test
    void blowgunStatsScaleWithEnchantments() {
        List<String> stats = game.run("/fwip blowgun stats");
        // 1 + 3 * (1 + 4 * 3) = 40 lines: the echo, then three blocks of one heading and 12 rows
        // each. The first 14 lines are the echo and the first block.
        assertEquals(1 + 3 * (1 + 4 * 3), stats.size(), () -> "printed: " + stats);
        // Two levels of Deep Breath raise the speed from 3.00 to 3.90 and the damage from 2.0 to
        // 3.0. Two levels of Quick Breath cut the cooldown from 20 to 14.
        assertPrinted(stats.subList(0, 14), "Deep Breath 0, Quick Breath 0: speed 3.00, damage 2.0, cooldown 20");
        assertPrinted(stats.subList(0, 14), "Deep Breath 2, Quick Breath 0: speed 3.90, damage 3.0, cooldown 20");
        assertPrinted(stats.subList(0, 14), "Deep Breath 0, Quick Breath 2: speed 3.00, damage 2.0, cooldown 14");
        assertPrinted(game.run("/fwip blowgun give @s nope"), "Unknown blowgun tier: nope");
    }

    @Test
    void recipesCheckFindsEveryDartRecipe() {
        // The same 109 dart types that the pull rules list must each have a recipe, with no tip
        // used by two of them.
        assertPrinted(game.run("/fwip dart recipes check"),
                "109 dart types checked: 0 recipes missing, 0 tips used twice");
    }

    @Test
    void ledgerListsAndRestoresStagedBlocks() {
        // Restoring first starts from an empty ledger.
        game.run("/fwip ledger restore");
        game.run("/fwip dart block tar_dart 0 -1 2 up");
        assertTrue(firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries") > 0);
        // The tar dart on the block under 0 0 2 must leave a print at 0 0 2.
        assertTrue(!game.probe(PROBE, "block", 0, 0, 2).equals("minecraft:air"), "the tar dart left no print");
        // After 220 ticks the staged changes have lapsed on their own: the ledger is empty and the
        // block is air again.
        game.ticks(220);
        assertEquals(0, firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries"));
        assertEquals("minecraft:air", game.probe(PROBE, "block", 0, 0, 2));
        game.run("/fwip dart block tar_dart 0 -1 2 up");
        int staged = firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries");
        assertTrue(staged > 0, "the tar dart staged no block change");
        // A second dart's changes are restored by hand instead, and the restored count must equal
        // the staged count.
        assertPrinted(game.run("/fwip ledger restore"), "Restored " + staged + " blocks");
        assertEquals(0, firstNumber(game.run("/fwip ledger list"), "minecraft:overworld: (\\d+) entries"));
    }

    @Test
    void decoyStepsUpAtMostTwoBlocksOverAnObstruction() {
        // The two blocks on the hit face are stone: the decoy steps up two and stands on them.
        game.run("/fill -12 0 -12 -12 1 -12 minecraft:stone", "/fill -15 1 -15 -15 2 -15 minecraft:stone");
        try {
            assertPrinted(game.run("/fwip dart block decoy_dart -12 -1 -12 up"), "Decoy Dart on a block: Consumed");
            // The block on the face is free but the two over it are stone: no headroom, and standing clear
            // would take a step of three, so the dart just sticks.
            assertPrinted(game.run("/fwip dart block decoy_dart -15 -1 -15 up"), "Decoy Dart on a block: Stick");
        } finally {
            // Kills the decoys and clears both stone columns in finally, so the tests after this
            // one find open ground.
            game.run("/kill @e[type=fwip:decoy]", "/fill -12 0 -12 -12 1 -12 minecraft:air",
                    "/fill -15 1 -15 -15 2 -15 minecraft:air");
        }
    }
}
