/*
 * Runs the client test suite as a tick-driven state machine over static fields; nothing happens
 * until init arms it. When the title screen appears it queues the config-screen steps, unless a
 * selection is set, and runs each step after its delay. It then creates a creative test world,
 * waits for the world to settle, and queues and runs the world steps. A screenshot a step asks for
 * is taken on the next acting tick, after that step's result has rendered. Finishing writes a
 * PASS/FAIL report to the game directory and stops the client.
 */
package com.milelor.fwip.client.test;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.platform.FwipPlatform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Runs the client test suite inside the client, driven by client ticks. Gated on
 * {@code fwip.clientTests} / {@code FWIP_CLIENT_TESTS=1} ({@code fwip.clientTests.only} selects a
 * subset); writes a report to the game directory and stops the client.
 */
public final class ClientTestRunner {
    private ClientTestRunner() {}

    /** Config screen entries registered by the loader. */
    private static final List<FwipClientTests.ScreenEntry> LOADER_ENTRIES = new ArrayList<>();

    /**
     * Entries are read only once, when the title screen is first reached, so entries added after
     * that are not tested.
     */
    public static void addLoaderEntry(String name, Function<@Nullable Screen, Screen> factory) {
        LOADER_ENTRIES.add(new FwipClientTests.ScreenEntry(name, factory));
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot alter the registered list.
     */
    public static List<FwipClientTests.ScreenEntry> loaderEntries() { return List.copyOf(LOADER_ENTRIES); }

    private static final List<FwipClientTests.Step> STEPS = new ArrayList<>();

    private static int index = -1; // -1 until the title screen has been reached
    /**
     * Ticks left before the current step runs.
     */
    private static int wait;
    /**
     * Settled ticks counted inside the test world; -1 once the world steps have been queued.
     */
    private static int worldWait;
    /**
     * Ticks spent outside a world on a screen other than the title screen.
     */
    private static int titleWait;
    private static boolean armed;
    private static boolean worldRequested;
    /**
     * Screenshot name requested by the last step run; it is taken and cleared by the next call to
     * shoot.
     */
    private static @Nullable String pendingShot;

    public static boolean enabled() {
        return Boolean.getBoolean("fwip.clientTests") || "1".equals(System.getenv("FWIP_CLIENT_TESTS"));
    }

    /** Comma-separated test names from {@code fwip.clientTests.only} or
     *  {@code FWIP_CLIENT_TESTS_ONLY}; null runs the full suite. */
    static @Nullable Set<String> only() {
        // The system property wins and the environment variable is only its default; "a, ,b "
        // yields {a, b}.
        String s = System.getProperty("fwip.clientTests.only", System.getenv("FWIP_CLIENT_TESTS_ONLY"));
        if (s == null || s.isBlank()) return null;
        Set<String> out = new LinkedHashSet<>();
        for (String t : s.split(",")) if (!t.isBlank()) out.add(t.trim());
        return out;
    }

    public static void init() {
        if (!enabled()) return;
        armed = true;
        Fwip.LOGGER.info("[fwip client test] armed");
        FwipClient.onClientTick(ClientTestRunner::tick);
    }

    private static void tick(Minecraft mc) {
        if (!armed) return;

        if (index < 0) {
            if (!(mc.gui.screen() instanceof TitleScreen)) {
                // A screen other than the title screen outside a world: force the title screen after a while.
                if (mc.level == null && mc.gui.screen() != null && ++titleWait > 200) {
                    mc.gui.setScreen(new TitleScreen());
                }
                return;
            }
            FwipClientTests.reset();
            // A selection runs only world steps, so the config-screen steps are not queued.
            if (only() == null) STEPS.addAll(FwipClientTests.configScreenOpens(loaderEntries()));
            index = 0;
            wait = STEPS.isEmpty() ? 1 : STEPS.get(0).delay();
            return;
        }

        if (index >= STEPS.size()) {
            if (!worldRequested) {                    // create the test world once
                shoot(mc);
                worldRequested = true;
                createWorld(mc);
                return;
            }
            // worldWait starts at 0, so this branch runs from world creation until the world steps
            // are queued.
            if (worldWait >= 0) {         // in the world — let it settle, then queue the world steps
                // Ticks count only while in a world with a player and no screen open, such as a
                // loading screen.
                if (mc.level == null || mc.player == null || mc.gui.screen() != null) return;
                if (++worldWait < 60) return;
                worldWait = -1;
                int from = STEPS.size();
                Set<String> only = only();
                STEPS.addAll(only == null ? FwipClientTests.worldSteps() : FwipClientTests.worldSteps(only));
                // Nothing matched the selection: fail instead of finishing with nothing run.
                if (STEPS.size() == from) {
                    FwipClientTests.check(false, "selection", "no client test is called " + only);
                    finish(mc);
                    return;
                }
                // Resuming at `from` skips the config-screen steps, which have already run.
                index = from;
                // Unlike the clamp below, a delay of zero or less is taken as is; --wait then
                // drops to zero or below, so the step still runs on the next tick.
                wait = STEPS.get(index).delay();
                return;
            }
            shoot(mc);                // the last step's screenshot
            finish(mc);
            return;
        }

        // A delay of 3 lets two ticks pass and runs the step on the third.
        if (--wait > 0) return;
        shoot(mc);
        FwipClientTests.Step s = STEPS.get(index);
        try {
            s.action().accept(mc);
        } catch (RuntimeException ex) {
            FwipClientTests.check(false, "step " + s.name(), "threw " + ex);
            Fwip.LOGGER.error("[fwip client test] step {} failed", s.name(), ex);
        }
        // Deferring the shot lets it capture the frame rendered after the action.
        pendingShot = s.screenshot();
        index++;
        if (index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    private static void shoot(Minecraft mc) {
        if (pendingShot == null) return;
        String name = pendingShot;
        pendingShot = null;
        try {
            Screenshot.grab(mc.gameDirectory, "fwip_clienttest_" + name + ".png",
                    mc.gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) { // best-effort evidence; the assertions are the verdict
            Fwip.LOGGER.warn("[fwip client test] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static void createWorld(Minecraft mc) {
        // The title screen is set first because createFreshLevel is handed the current screen
        // below.
        mc.gui.setScreen(new TitleScreen());
        LevelSettings settings = new LevelSettings("Fwip client tests", GameType.CREATIVE,
                LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
        // The timestamp gives each run a new world, and the fixed seed keeps its terrain the same
        // between runs.
        mc.createWorldOpenFlows().createFreshLevel("fwip_clienttests_" + System.currentTimeMillis(),
                settings, new WorldOptions(1234L, false, false), WorldPresets::createTestWorldDimensions,
                mc.gui.screen());
    }

    private static void finish(Minecraft mc) {
        armed = false;
        List<String> lines = new ArrayList<>();
        lines.add("Fwip client tests (SPEC 8.7), " + FwipPlatform.INSTANCE.loaderName() + ", "
                + LocalDateTime.now());
        for (String p : FwipClientTests.passes()) lines.add("PASS " + p);
        for (String f : FwipClientTests.failures()) lines.add("FAIL " + f);
        Set<String> only = only();
        // The run passes only with no failures and enough passes: 6 for the full suite, or one per
        // selected name, so a selection of two with one pass fails.
        boolean ok = FwipClientTests.failures().isEmpty()
                && FwipClientTests.passes().size() >= (only == null ? 6 : only.size());
        lines.add("RESULT " + (ok ? "PASS" : "FAIL"));
        try {
            // A failed write is only logged; the lines still go to the log and the client still
            // stops.
            Files.write(mc.gameDirectory.toPath().resolve("fwip-client-tests.txt"), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Fwip.LOGGER.error("[fwip client test] could not write the report", e);
        }
        for (String l : lines) Fwip.LOGGER.info("[fwip client test] {}", l);
        mc.stop();
    }

    /** {@code <gameDir>/fwip-client-tests.txt}, the report file. */
    public static Path report(Path gameDir) { return gameDir.resolve("fwip-client-tests.txt"); }
}
