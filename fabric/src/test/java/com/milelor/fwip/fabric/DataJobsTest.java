/*
 * Checks saved data, loot, trades and advancements in two ways. Most tests use one shared
 * in-process game. The restart tests instead start the launcher as separate programs on one
 * folder, so the world saved by a /stop is what the next run loads. In that shared game, the
 * advancement test runs first because it expects each advancement to be newly awarded, and the
 * trade and loot tests reuse the world it leaves.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.launch.boot.InProcessGame;

/** Saved data and entities across a restart, loot, trades and advancements on Fabric, through the console's lines. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataJobsTest {
    private static final String PROBE = "com.milelor.fwip.fabric.DataJobsProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch");
        // The probe hooks the server tick to catch the server, and one tick lets it fire before
        // darts() reads it.
        game.probe(PROBE, "attach");
        game.ticks(1);
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    /** Runs the launcher as its own program in the game folder, types the lines, and returns what it printed. */
    private static List<String> runProgram(Path folder, String... lines) throws IOException, InterruptedException {
        // Runs with the launcher option --ticks 50 and no extra environment variables.
        return runProgram(folder, Map.of(), List.of("--ticks", "50"), lines);
    }

    /** The same, with these environment variables set and these launcher options. */
    static List<String> runProgram(Path folder, Map<String, String> environment, List<String> options, String... lines)
            throws IOException, InterruptedException {
        Files.createDirectories(folder);
        // Starts the test's own java binary and class path, with Launch as the main class and the
        // Fabric launcher as its first argument. The options come after these.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.launch.boot.Launch", "standin.fabric.FabricLaunch"));
        command.addAll(options);
        // Standard error is discarded so it cannot fill an unread pipe and stall the program.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putAll(environment);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            // Closing the stream after the last line ends the console's input. The lines normally
            // end with /stop.
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads all output before waiting, so a full output pipe cannot block the program. The
        // wait then fails the test if the program is still running after 180 seconds.
        List<String> out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        assertTrue(process.waitFor(180, TimeUnit.SECONDS), "the program did not stop");
        return out;
    }

    @Test
    @Order(1)
    void firstDartHitLongBreathAndFailedBarbedPullEachAwardTheirAdvancement() {
        game.run("/summon minecraft:cow 0 0 4");
        List<String> hit = game.run("/fwip dart fire plain_dart entity @s @e[type=cow,limit=1]");
        hit.addAll(game.ticks(10));
        // The first dart hit on the cow awards "Fwip!". The ten ticks give the fired dart time to
        // arrive.
        assertPrinted(hit, "Player has made the advancement [Fwip!]");
        game.run("/fwip dart hit plain_dart @e[type=cow,limit=1] true");
        // The barbed fail earns "Nice Try" on the cow that the hit just before left a plain dart
        // in.
        assertPrinted(game.run("/fwip dart barbed fail @e[type=cow,limit=1] instant"),
                "Player has made the advancement [Nice Try]");
        game.run("/give @s fwip:blowgun", "/give @s fwip:plain_dart 8", "!look 50 30 0");
        // Holding the blowgun 25 ticks earns "Long Breath". The 40 ticks after it outlast the
        // blowgun's cooldown, so the second long shot is let go.
        assertPrinted(game.run("!use 25"), "Player has made the advancement [Long Breath]");
        game.ticks(40);
        List<String> again = game.run("!use 25");
        assertPrinted(again, "Let go after 25 ticks");
        // Each advancement is awarded once, so the repeated shot may print no advancement at all.
        assertFalse(again.stream().anyMatch(l -> l.contains("advancement")), () -> "again: " + again);
    }

    @Test
    @Order(2)
    void aFletcherAndAWanderingTraderOfferFwipDarts() {
        game.run("/summon minecraft:villager 3 0 3 {VillagerData:{profession:\"minecraft:fletcher\"}}");
        List<String> fletcher = game.run("!interact @e[type=villager,limit=1]");
        game.run("!close", "/summon minecraft:wandering_trader -3 0 3");
        List<String> trader = game.run("!interact @e[type=wandering_trader,limit=1]");
        game.run("!close");
        // The regex matches the "offer N: ... -> N ...Dart" lines that !interact prints. The
        // fletcher needs at least one such offer, the wandering trader exactly two.
        assertTrue(fletcher.stream().anyMatch(l -> l.matches(" *offer \\d+: .* -> \\d+ .*Dart .*")),
                () -> "fletcher: " + fletcher);
        assertEquals(2, trader.stream().filter(l -> l.matches(" *offer \\d+: .* -> \\d+ .*Dart .*")).count(),
                () -> "wandering trader: " + trader);
    }

    @Test
    @Order(3)
    void lootGiveGivesInjectedDartsAndNoneTheConfigDisabled() {
        // Absurd darts may now come from random darts while absurd darts themselves are off, so
        // any absurd dart the loot gives would be marked disabled.
        game.run("/fwip config set absurdDartsInRandomDarts true", "/fwip config set absurdDarts false");
        try {
            for (int i = 0; i < 12; i++) {
                assertPrinted(game.run("/loot give @s loot minecraft:chests/jungle_temple"),
                        "from loot table minecraft:chests/jungle_temple");
            }
            List<?> darts = (List<?>) game.probe(PROBE, "darts");
            // Twelve rolls of the jungle temple table must yield at least six darts, and none may
            // be of a disabled type.
            assertTrue(darts.size() >= 6, () -> "darts: " + darts);
            assertTrue(darts.stream().noneMatch(d -> d.toString().endsWith("(disabled)")), () -> "darts: " + darts);
        } finally {
            // Reset in finally so the tests after this one see the default config even when an
            // assertion fails.
            game.run("/fwip config reset absurdDarts", "/fwip config reset absurdDartsInRandomDarts");
        }
    }

    @Test
    void theAuditionRosterAndAStagedLedgerChangeSurviveARestart() throws Exception {
        Path folder = Path.of("restart").toAbsolutePath();
        // The first run: the cobweb dart staged nine ledger entries in the overworld, and the
        // zombie joined the roster.
        List<String> first = runProgram(folder, "/summon minecraft:zombie 5 0 5",
                "/fwip dart audition cast @e[type=zombie,limit=1]", "/fwip dart block cobweb_dart 2 -1 2 up",
                "/fwip ledger list minecraft:overworld", "/stop");
        assertPrinted(first, "got the part");
        assertPrinted(first, "minecraft:overworld: 9 entries");
        // The first /setblock must fail because the cobweb is still there after the restart.
        List<String> lines = new ArrayList<>(List.of("/fwip dart audition roster @s",
                "/fwip ledger list minecraft:overworld", "/setblock 2 0 2 minecraft:cobweb"));
        for (int i = 0; i < 8; i++) lines.add("");
        // After the blank lines the ledger has put the air back, so setting air fails too. That
        // makes the two failures counted below.
        lines.addAll(List.of("/fwip ledger list minecraft:overworld", "/setblock 2 0 2 minecraft:air", "/stop"));
        List<String> second = runProgram(folder, lines.toArray(String[]::new));
        assertPrinted(second, "Player's roster: 1 bosses");
        assertPrinted(second, "minecraft:overworld: 9 entries");
        assertPrinted(second, "2, 0, 2: Air → Cobweb by fwip:cobweb_dart");
        assertPrinted(second, "minecraft:overworld: 0 entries");
        assertEquals(2, second.stream().filter(l -> l.contains("Could not set the block")).count(),
                () -> "the cobweb was not there after the restart, or not restored: " + second);
    }

    @Test
    void aPossessedBuildingAndAZombieWithTwoStuckDartsSurviveARestart() throws Exception {
        Path folder = Path.of("restart-entities").toAbsolutePath();
        // The plank shell is 5 by 4 by 5, or 100 blocks. Hollowing 3 by 3 by 3 removes 27 and the
        // two-high doorway removes 2, which leaves the 71 blocks the possessed building reports.
        List<String> first = runProgram(folder, "/fill -28 0 20 -24 3 24 minecraft:oak_planks",
                "/fill -27 0 21 -25 2 23 minecraft:air", "/fill -26 0 20 -26 1 20 minecraft:air",
                "/fwip building possess -28 1 22", "/summon minecraft:zombie 5 0 5",
                "/fwip dart stuck add @e[type=zombie,limit=1] poison_dart head",
                "/fwip dart stuck add @e[type=zombie,limit=1] plain_dart body", "/stop");
        assertPrinted(first, "The building woke up with 71 blocks");
        // The client-mod check is turned off first so the console player stays in the world. The
        // seam then carries the player to the End, which the third run starts in.
        List<String> second = runProgram(folder, "/fwip config set requireClientMod false", "/fwip building info @s",
                "/fwip dart stuck list @e[type=zombie,limit=1]", "/fwip building release @s",
                "/fwip seam make ~-1.5 ~ ~ ~1.5 ~ ~ up", "/fwip seam open ~ ~ ~ end", "", "/stop");
        assertPrinted(second, "Building: 71 blocks");
        assertPrinted(second, "Zombie has 2 darts stuck");
        // The plain dart, added second in the first run, is the one listed as #1.
        assertPrinted(second, "#1 Plain Dart  in the Body");
        assertPrinted(second, "The building is released");
        assertPrinted(second, "Player is now in minecraft:the_end");
        // The player comes back in the level they left from.
        assertPrinted(runProgram(folder, "/stop"), "(operator level 4) in minecraft:the_end");
    }
}
