/*
 * Runs an automated client performance check of the stuck dart visuals, and only when
 * FWIP_DEV_PERFTEST is "1". A client tick state machine creates a fresh creative world, summons a
 * grid of frozen husks and gives them stuck darts. A HUD layer callback then samples frame time
 * and thread allocation on each rendered frame over alternating rounds with the darts drawn and
 * hidden. The last round calls finish, which compares the rounds, logs and writes a report, then
 * stops the client. All state is static and shared by the tick and frame callbacks, with stage
 * deciding which one acts.
 */
package com.milelor.fwip.client.dev;

import com.sun.management.ThreadMXBean;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.model.DartAtlas;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.platform.FwipClientHooks;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jdk.jfr.Recording;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/** Smoke test for the client rendering budget of the stuck dart visuals. */
public final class PerfBudgetTest {

    private static final int MOBS_X = 6;
    private static final int MOBS_Z = 3;
    /**
     * The grid has 18 cells but summoning stops at 17, so the loops fill six husks in each of the
     * first two rows and five in the third, leaving the last cell empty.
     */
    private static final int MOBS = 17;
    /**
     * Even rounds draw the darts and odd rounds hide them; rounds 0 and 1 are discarded in finish,
     * so four drawn and four hidden rounds are compared.
     */
    private static final int ROUNDS = 10;
    /**
     * The first 15 frames of each round after the toggle are not counted.
     */
    private static final int SETTLE_FRAMES = 15;
    /**
     * Counted frames per round, and also the capacity of each SAMPLES row.
     */
    private static final int ROUND_FRAMES = 80;
    private static final double BUDGET_MS = 1.0;

    private PerfBudgetTest() {}

    private enum Stage { TITLE, WORLD, SETUP, DARTS, WARMUP, MEASURE, DONE }

    private static boolean armed;
    private static Stage stage = Stage.TITLE;
    /**
     * Tick delay: each tick pre-decrements it, so setting it to 40 skips 39 ticks and the stage
     * runs on the 40th.
     */
    private static int wait;
    /**
     * Stays -1 until the first round starts, so frame ignores calls made before then.
     */
    private static int round = -1;
    private static int frameInRound;
    /**
     * A value of -1 means there is no allocation baseline yet, so the next frame only records one.
     */
    private static long lastAllocated = -1;

    private static final long[] TIME = new long[ROUNDS];
    private static final long[] BYTES = new long[ROUNDS];
    private static final long[][] SAMPLES = new long[ROUNDS][ROUND_FRAMES];
    private static final int[] FRAMES = new int[ROUNDS];

    private static ThreadMXBean threads;
    /**
     * Holds the active JFR recording, or null when none runs; it is narrowed with a pattern match
     * before it is stopped.
     */
    private static Object recording;

    public static void init(FwipClientHooks hooks) {
        if (!"1".equals(System.getenv("FWIP_DEV_PERFTEST"))) {
            return;
        }
        armed = true;
        // The com.sun.management cast gives per-thread allocated byte counts, which frame reads.
        threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        Fwip.LOGGER.info("[fwip perf] armed");
        hooks.registerHudLayer(Fwip.id("dev_perf_probe"), (g, d) -> frame());
        FwipClient.onClientTick(PerfBudgetTest::tick);
    }

    private static void tick(Minecraft mc) {
        if (!armed || --wait > 0) {
            return;
        }
        switch (stage) {
            case TITLE -> {
                // Waits, however many ticks it takes, until the title screen is shown.
                if (!(mc.gui.screen() instanceof TitleScreen)) {
                    return;
                }
                LevelSettings settings = new LevelSettings(
                        "Fwip perf", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT,
                        true, WorldDataConfiguration.DEFAULT);
                // The timestamp suffix gives each run a new save folder, and the fixed seed 1234
                // keeps the terrain the same between runs.
                mc.createWorldOpenFlows().createFreshLevel(
                        "fwip_perf_" + System.currentTimeMillis(), settings,
                        new WorldOptions(1234L, false, false), WorldPresets::createTestWorldDimensions,
                        mc.gui.screen());
                stage = Stage.WORLD;
            }
            case WORLD -> {
                // Waits until the world has loaded and no screen is open.
                if (mc.level == null || mc.player == null || mc.gui.screen() != null) {
                    return;
                }
                // Silence the command feedback, fix time and weather, and summon a grid of
                // stationary, invulnerable husks.
                cmd(mc, "gamerule send_command_feedback false");
                cmd(mc, "time set noon");
                cmd(mc, "weather clear");
                // Puts the player at the origin looking down slightly, toward the husk rows placed
                // at positive z.
                cmd(mc, "tp @s 0 ~ 0 0 20");
                int n = 0;
                for (int z = 0; z < MOBS_Z && n < MOBS; z++) {
                    for (int x = 0; x < MOBS_X && n < MOBS; x++, n++) {
                        // Columns sit at x from -3.75 to 3.75 in steps of 1.5 and rows at z 4.0,
                        // 5.5 and 7.0; for example x=5, z=2 gives 3.75, 7.0.
                        cmd(mc, String.format(Locale.ROOT,
                                "summon husk %.2f ~ %.1f {NoAI:1b,PersistenceRequired:1b,Invulnerable:1b,Silent:1b,Rotation:[180f,0f],Tags:[\"fwip_gallery\"]}",
                                -3.75 + x * 1.5, 4.0 + z * 1.5));
                    }
                }
                stage = Stage.SETUP;
                wait = 40;
            }
            case SETUP -> {
                // Give every husk stuck darts, of the types in FWIP_DEV_PERFTEST_TYPES when set,
                // otherwise the maximum of random ones.
                String types = System.getenv("FWIP_DEV_PERFTEST_TYPES");
                if (types != null && !types.isBlank()) {
                    String[] list = types.split(",");
                    String[] parts = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
                    // Issues 12 commands cycling through the listed types and the six body parts;
                    // with two types, i=7 adds the second type to body with false, and only i=0,
                    // 3, 6 and 9 pass true.
                    for (int i = 0; i < 12; i++) {
                        cmd(mc, "execute as @e[type=husk] run fwip dart stuck add @s "
                                + list[i % list.length].strip() + " " + parts[i % parts.length]
                                + (i % 3 == 0 ? " true" : " false"));
                    }
                } else {
                    cmd(mc, "execute as @e[type=husk] run fwip dart stuck max @s");
                }
                log("dart types: " + (types == null || types.isBlank() ? "random (stuck max)" : types));
                stage = Stage.DARTS;
                wait = 60;
            }
            case DARTS -> {
                // Runs 60 ticks after the dart commands, once the client has had time to receive
                // the darts.
                log("stuck darts on the client: " + visibleDarts(mc) + " on " + MOBS + " husks");
                log("dart atlas: " + DartAtlas.report());
                stage = Stage.WARMUP;
                // 200 ticks of warmup before the first measured round.
                wait = 200;
            }
            case WARMUP -> {
                stage = Stage.MEASURE;
                startRound(0);
            }
            default -> {}
        }
    }

    /** Starts a measured round with the dart visuals toggled. */
    private static void startRound(int r) {
        round = r;
        frameInRound = 0;
        lastAllocated = -1;
        // Toggles the client config value itself, so finish must set it back to true.
        ClientValues.Visuals.STUCK_DARTS.setTyped(r % 2 == 0);
        log("round " + r + ": " + visibleDarts(Minecraft.getInstance()) + " stuck darts on the husks, drawn: " + (r % 2 == 0));
        profileAllocations(r);
    }

    /** Opt-in JFR allocation profiling, recording rounds 2 and 3. */
    private static void profileAllocations(int r) {
        String path = System.getenv("FWIP_DEV_PERFTEST_JFR");
        if (path == null || path.isBlank()) {
            return;
        }
        try {
            // Recording starts when round 2 begins and stops when round 4 begins, so the profile
            // covers one drawn and one hidden counted round.
            if (r == 2) {
                var rec = new Recording();
                rec.enable("jdk.ObjectAllocationSample").withStackTrace().with("throttle", "2000/s");
                rec.start();
                recording = rec;
            } else if (r == 4 && recording instanceof Recording rec) {
                rec.stop();
                // The finally closes and clears the recording even when dumping fails; that
                // failure is then logged by the outer catch.
                try {
                    rec.dump(Path.of(path));
                    log("allocation profile written to " + path);
                } finally {
                    rec.close();
                    recording = null;
                }
            }
        } catch (Exception | LinkageError e) {
            Fwip.LOGGER.warn("[fwip perf] no allocation profile: {}", e.toString());
        }
    }

    /** Samples once per rendered frame from a HUD layer. */
    private static void frame() {
        if (!armed || stage != Stage.MEASURE || round < 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The counter is cumulative for this thread, so a frame's allocation is its difference
        // from the previous frame's reading.
        long allocated = threads.getThreadAllocatedBytes(Thread.currentThread().threadId());
        frameInRound++;
        // Frame 1 of a round only records the baseline; frames 16 to 95 are counted, and the 95th
        // brings FRAMES to 80.
        if (frameInRound > SETTLE_FRAMES && lastAllocated >= 0) {
            long ft = mc.getFrameTimeNs();
            TIME[round] += ft;
            // Keeps the sample index inside its row of 80.
            if (FRAMES[round] < ROUND_FRAMES) {
                SAMPLES[round][FRAMES[round]] = ft;
            }
            BYTES[round] += allocated - lastAllocated;
            FRAMES[round]++;
        }
        lastAllocated = allocated;
        // Once 80 frames are counted, the next round starts immediately in this same frame, or the
        // report is made after the last.
        if (FRAMES[round] >= ROUND_FRAMES) {
            if (round + 1 < ROUNDS) {
                startRound(round + 1);
            } else {
                finish(mc);
            }
        }
    }

    private static void finish(Minecraft mc) {
        stage = Stage.DONE;
        // Restores the dart visuals that odd rounds turned off.
        ClientValues.Visuals.STUCK_DARTS.setTyped(true);
        List<String> out = new ArrayList<>();
        double onMs = 0;
        double offMs = 0;
        double onBytes = 0;
        double offBytes = 0;
        int onRounds = 0;
        int offRounds = 0;
        for (int r = 0; r < ROUNDS; r++) {
            // The median frame of a round is used as its per frame cost.
            long[] sorted = Arrays.copyOf(SAMPLES[r], Math.min(FRAMES[r], ROUND_FRAMES));
            Arrays.sort(sorted);
            double ms = sorted.length == 0 ? 0 : sorted[sorted.length / 2] / 1.0e6;
            // Average bytes per counted frame, not a median.
            double bytes = (double) BYTES[r] / FRAMES[r];
            out.add(String.format(Locale.ROOT,
                    "round %d (%s): %d frames, median %.3f ms CPU per frame, %.0f bytes allocated per frame",
                    r, r % 2 == 0 ? "darts drawn" : "darts hidden", FRAMES[r], ms, bytes));
            // Rounds 2, 4, 6 and 8 feed the drawn totals and 3, 5, 7 and 9 the hidden ones.
            if (r >= 2) { // the first two rounds are not counted
                if (r % 2 == 0) {
                    onMs += ms;
                    onBytes += bytes;
                    onRounds++;
                } else {
                    offMs += ms;
                    offBytes += bytes;
                    offRounds++;
                }
            }
        }
        // Turns the sums into averages of the per-round medians over four rounds each.
        onMs /= onRounds;
        offMs /= offRounds;
        onBytes /= onRounds;
        offBytes /= offRounds;
        int darts = visibleDarts(mc);
        // For example, 2.4 ms drawn and 1.9 ms hidden add 0.5 ms, which passes because it is
        // strictly below 1.0 ms.
        double added = onMs - offMs;
        out.add(String.format(Locale.ROOT, "%d stuck darts on screen add %.3f ms per frame (budget %.1f ms): %s",
                darts, added, BUDGET_MS, added < BUDGET_MS ? "PASS" : "FAIL"));
        out.add(String.format(Locale.ROOT, "allocation with darts drawn vs hidden: %+.0f bytes per frame",
                onBytes - offBytes));
        out.add("window iconified: " + mc.getWindow().isIconified()
                + " (frames are capped at 10 per second while minimized; the CPU frame time excludes the wait)");
        for (String s : out) {
            log(s);
        }
        try {
            // Written to the game directory; a write failure is only logged and the client still
            // stops below.
            Files.write(mc.gameDirectory.toPath().resolve("fwip_perf.txt"), out,
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Fwip.LOGGER.warn("[fwip perf] could not write fwip_perf.txt", e);
        }
        mc.stop();
    }

    /**
     * Counts the darts the client state holds for each husk in the render list; without a level
     * the count is 0.
     */
    private static int visibleDarts(Minecraft mc) {
        int n = 0;
        if (mc.level == null) return 0;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof Husk) {
                n += ClientState.stuck(e.getId()).size();
            }
        }
        return n;
    }

    private static void cmd(Minecraft mc, String command) {
        // Commands are dropped without notice while there is no player.
        if (mc.player != null) {
            mc.player.connection.sendCommand(command);
        }
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip perf] {}", s);
    }
}
